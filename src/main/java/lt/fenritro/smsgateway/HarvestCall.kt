/*
 * Requests a harvest for the given city through the activity's api and returns its JSON reply.
 */
package lt.fenritro.smsgateway

import org.json.JSONObject

internal class HarvestCall(
    private val activity: MainActivity,
    private val city: String
) {
    suspend fun invoke(): JSONObject = activity.api.harvest(city)
}
