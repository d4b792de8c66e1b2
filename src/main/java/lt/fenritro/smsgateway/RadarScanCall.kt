/*
 * Starts a radar scan through the activity's api and returns the JSON reply.
 */
package lt.fenritro.smsgateway

import org.json.JSONObject

internal class RadarScanCall(private val activity: MainActivity) {
    suspend fun invoke(): JSONObject = activity.api.radarScan()
}
