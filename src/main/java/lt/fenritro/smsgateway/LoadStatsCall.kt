/*
 * Fetches stats from the activity's api and returns the raw JSON reply.
 */
package lt.fenritro.smsgateway

import org.json.JSONObject

internal class LoadStatsCall(private val activity: MainActivity) {
    suspend fun invoke(): JSONObject = activity.api.stats()
}
