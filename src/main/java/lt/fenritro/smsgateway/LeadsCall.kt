/*
 * Fetches leads matching query q through the activity's api as raw JSON.
 */
package lt.fenritro.smsgateway

import org.json.JSONObject

internal class LeadsCall(
    private val activity: MainActivity,
    private val q: String
) {
    suspend fun invoke(): JSONObject = activity.api.leads(q)
}
