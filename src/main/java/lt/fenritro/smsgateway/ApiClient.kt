/*
 * Wraps each server endpoint as a blocking call that returns the reply parsed as a JSONObject.
 * Every public method only picks a URL and, for a POST, builds a JSON body, then hands both to
 * call, which sends them with the bearer token. App endpoints go under apiUrl and gateway
 * endpoints (heartbeat, poll, status) under gatewayUrl. The shown callers run these calls on
 * Dispatchers.IO.
 */
package lt.fenritro.smsgateway

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Blokuojantis serverio klientas: programėlės API su prisijungimo žetonu ir šliuzo API su node
 * tokenu. Sisteminė savybė `smsgateway.api` pakeičia BuildConfig adresus (šliuzas — jos `sms-gateway/`).
 */
class ApiClient(private val token: String) {

    private val apiUrl get() = System.getProperty(URL_PROPERTY) ?: BuildConfig.API_BASE_URL
    private val gatewayUrl get() = System.getProperty(URL_PROPERTY)?.plus("sms-gateway/") ?: BuildConfig.SMS_GATEWAY_URL

    fun login(email: String, password: String) =
        call(apiUrl + "login", JSONObject().put("email", email).put("password", password))

    /**
     * The query is URL-encoded, so a space becomes "+" and "ė" becomes "%C4%97", and "&" cannot
     * split the query string.
     */
    fun leads(q: String) = call(apiUrl + "leads?q=" + URLEncoder.encode(q, "UTF-8"))
    fun contacts(q: String) = call(apiUrl + "contacts?q=" + URLEncoder.encode(q, "UTF-8"))
    fun harvest(city: String) = call(apiUrl + "leads/harvest", JSONObject().put("city", city))
    fun radar() = call(apiUrl + "radar")
    /**
     * An empty body still makes call use POST rather than GET.
     */
    fun radarScan() = call(apiUrl + "radar/scan", JSONObject())
    fun radarPitch(id: Int) = call(apiUrl + "radar/pitch", JSONObject().put("id", id))

    /** Atsisakymą grąžina kaip `success: false` su `error`, o ne išimtį. */
    fun sendSms(leadId: Int, phone: String, actuallySend: Boolean) = call(
        apiUrl + "sms/send",
        JSONObject().put("lead_id", leadId).put("phone", phone).put("send", actuallySend),
        refuse = false,
    )

    fun smsMessages() = call(apiUrl + "sms")
    fun stats() = call(apiUrl + "stats")
    fun smsNodes() = call(apiUrl + "sms/nodes")
    fun createSmsNode(label: String) = call(apiUrl + "sms/nodes", JSONObject().put("label", label))

    /**
     * In org.json, put with a null value leaves the key out, so an unknown battery level or
     * carrier is absent from the body rather than sent as null.
     */
    fun heartbeat(batteryLevel: Int?, carrier: String?, model: String) = call(
        gatewayUrl + "heartbeat",
        JSONObject().put("battery", batteryLevel).put("carrier", carrier).put("model", model),
    )

    fun poll() = call(gatewayUrl + "poll", JSONObject())

    /**
     * A null error is left out of the body in the same way.
     */
    fun status(messageId: Long, status: String, error: String?) = call(
        gatewayUrl + "status",
        JSONObject().put("message_id", messageId).put("status", status).put("error", error),
    )

    /** GET be kūno, POST su JSON; klaidos kodas meta IOException su serverio `error` tekstu. */
    private fun call(url: String, body: JSONObject? = null, refuse: Boolean = true): JSONObject {
        // openConnection does not connect yet. The request goes out when the output stream or the
        // response code is first used.
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 15_000
            c.readTimeout = 30_000
            // The header is always sent. Login uses an empty token and so sends just "Bearer ".
            c.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // toByteArray encodes as UTF-8, which matches the charset named in the header.
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val ok = c.responseCode < 400
            // The error stream can be null when there is no body. The ?. then leaves text null,
            // and the reply becomes an empty object.
            val text = (if (ok) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() }
            // A non-blank body that is not a JSON object makes JSONObject throw a JSONException,
            // not an IOException.
            val json = if (text.isNullOrBlank()) JSONObject() else JSONObject(text)
            // Only sendSms passes refuse = false, so it gets back the parsed error body, such as
            // {"success":false,"error":"..."}. Other callers get an exception carrying the
            // server's error text, or "HTTP 404" when there is none.
            if (!ok && refuse) throw IOException(json.optString("error", "HTTP ${c.responseCode}"))
            return json
        } finally {
            // Runs on every path, including the throw above.
            c.disconnect()
        }
    }

    companion object {
        const val URL_PROPERTY = "smsgateway.api"
    }
}
