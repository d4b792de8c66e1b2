/*
 * Fetches the SMS node list from the activity's api as raw JSON.
 */
package lt.fenritro.smsgateway

import org.json.JSONObject

internal class LoadNodesCall(private val activity: MainActivity) {
    suspend fun invoke(): JSONObject = activity.api.smsNodes()
}
