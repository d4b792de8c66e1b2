package lt.fenritro.smsgateway

import org.json.JSONObject

internal class ContactSelectedCallback(private val activity: MainActivity) : Function1<JSONObject, Unit> {
    override fun invoke(it: JSONObject) {
        // optInt and optString give 0 and "" for missing keys, and these still reach
        // confirmSendSms.
        val id = it.optInt("id")
        val phone = it.optString("phone")
        val name = it.optString("name")
        activity.confirmSendSms(id, phone, name)
    }
}
