package lt.fenritro.smsgateway

import android.content.Context
import android.content.SharedPreferences

/** SharedPreferences aplankas — laiko node tokeną ir jungimosi būseną. */
class Prefs(context: Context) {

    /**
     * All values live in the private "sms_gateway" preferences file, and every setter writes
     * asynchronously through apply().
     */
    private val prefs = context.getSharedPreferences("sms_gateway", Context.MODE_PRIVATE)

    /** Node token — naudojamas siuntimo darbui. */
    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(value) = prefs.edit().putString("token", value.trim()).apply()

    /** Prisijungimo žetonas — pagal jį nustatoma, ar vartotojas prisijungęs. */
    var authToken: String
        get() = prefs.getString("auth_token", "") ?: ""
        set(value) = prefs.edit().putString("auth_token", value.trim()).apply()

    var userName: String
        get() = prefs.getString("user_name", "") ?: ""
        set(value) = prefs.edit().putString("user_name", value).apply()

    /** Ar siuntimo paslauga šiuo metu veikia. */
    var running: Boolean
        get() = prefs.getBoolean("running", false)
        set(value) = prefs.edit().putBoolean("running", value).apply()

    /**
     * Login state depends only on authToken; the node token plays no part.
     */
    val isLoggedIn: Boolean get() = authToken.isNotBlank()

    /**
     * Leaves token and running untouched, so the node token and service state survive logout.
     */
    fun clearAuth() {
        prefs.edit().remove("auth_token").remove("user_name").apply()
    }
}
