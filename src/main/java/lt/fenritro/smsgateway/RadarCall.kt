/*
 * Fetches radar data from the activity's api and returns the raw JSON reply.
 */
package lt.fenritro.smsgateway

import org.json.JSONObject

internal class RadarCall(private val activity: MainActivity) {
    suspend fun invoke(): JSONObject = activity.api.radar()
}
