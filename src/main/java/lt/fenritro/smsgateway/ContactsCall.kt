/*
 * Fetches contacts matching query q through the activity's api and returns the raw JSON reply.
 */
package lt.fenritro.smsgateway

import org.json.JSONObject

internal class ContactsCall(
    private val activity: MainActivity,
    private val q: String
) {
    suspend fun invoke(): JSONObject = activity.api.contacts(q)
}
