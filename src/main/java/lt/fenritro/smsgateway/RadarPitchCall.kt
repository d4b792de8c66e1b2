/*
 * Requests a pitch for the radar entry with the given id and returns the JSON reply.
 */
package lt.fenritro.smsgateway

import org.json.JSONObject

internal class RadarPitchCall(
    private val activity: MainActivity,
    private val id: Int
) {
    suspend fun invoke(): JSONObject = activity.api.radarPitch(id)
}
