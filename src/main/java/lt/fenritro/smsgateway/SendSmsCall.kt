/*
 * Sends an SMS for a lead to phone through the api, with actuallySend always true.
 */
package lt.fenritro.smsgateway

import org.json.JSONObject

internal class SendSmsCall(
    private val activity: MainActivity,
    private val leadId: Int,
    private val phone: String
) {
    suspend fun invoke(): JSONObject = activity.api.sendSms(leadId, phone, actuallySend = true)
}
