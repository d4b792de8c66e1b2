package lt.fenritro.smsgateway

import org.json.JSONObject

internal class LeadSelectedCallback(private val activity: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(lead: JSONObject) {
        // Hands on the whole lead object; no fields are read or checked here.
        activity.showLeadActions(lead)
    }
}
