package lt.fenritro.smsgateway

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread

/**
 * Gauna SMS siuntimo būsenos broadcast'us (sent / delivered) ir praneša serveriui.
 */
class SmsStatusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Gauname message ID — jei trūksta, nieko nedarome.
        val msgId = intent.getLongExtra(SmsGatewayService.EXTRA_MSG_ID, -1L)
        // -1 is the default, meaning the extra was missing.
        if (msgId < 0) return

        val token = Prefs(context).token
        if (token.isBlank()) return

        // Any other action is ignored.
        val status = when (intent.action) {
            SmsGatewayService.ACTION_SENT ->
                if (resultCode == Activity.RESULT_OK) "sent" else "failed"
            SmsGatewayService.ACTION_DELIVERED ->
                if (resultCode == Activity.RESULT_OK) "delivered" else "failed"
            else -> return
        }

        // Only failures carry the raw code, e.g. "resultCode=1".
        val error = if (status == "failed") "resultCode=$resultCode" else null

        // Tinklo užklausa atskirame thread'e.
        thread {
            try {
                ApiClient(token).status(msgId, status, error)
            } catch (_: Exception) {
                // Klaidos ignoruojamos
            }
        }
    }
}
