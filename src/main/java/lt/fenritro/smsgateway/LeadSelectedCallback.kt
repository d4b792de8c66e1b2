/*
 * When a lead's JSON is chosen, this opens that lead's actions on the activity.
 */
package lt.fenritro.smsgateway

import org.json.JSONObject

internal class LeadSelectedCallback(private val activity: MainActivity) : Function1<JSONObject, Unit> {
    override fun invoke(it: JSONObject) {
        activity.showLeadActions(it)
    }
}
