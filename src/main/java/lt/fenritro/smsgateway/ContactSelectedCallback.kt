package lt.fenritro.smsgateway

import org.json.JSONObject

internal class ContactSelectedCallback(private val activity: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(contact: JSONObject) {
        // optInt and optString give 0 and "" for missing keys, and these still reach
        // confirmSendSms.
        val id = contact.optInt("id")
        val phone = contact.optString("phone")
        val name = contact.optString("name")
        activity.confirmSendSms(id, phone, name)
    }
}
