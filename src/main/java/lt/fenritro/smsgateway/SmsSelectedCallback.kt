package lt.fenritro.smsgateway

import org.json.JSONObject

internal object SmsSelectedCallback : (JSONObject) -> Unit {
    /**
     * Every item is ignored, so selecting an entry does nothing.
     */
    override fun invoke(message: JSONObject) {}
}
