package lt.fenritro.smsgateway

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground paslauga: kas N sekundžių klausia serverio, ar yra SMS siunčiamų,
 * ir paprastai nusiunčia SMS (pagal serverio nurodytą pauzę).
 *
 * Rezultatas ataskaitinamas per SmsStatusReceiver (sent/delivered).
 */
class SmsGatewayService : Service() {

    /**
     * The IO dispatcher keeps network calls off the main thread; onDestroy cancels loopJob.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    private var loopJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * startForeground must run on every start so the service counts as foreground right away.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ServiceCompat.startForeground(
            this,
            NOTIF_ID,
            buildNotification("Aktyvus — laukiama eilės"),
            // Nuo API 29 nurodomas paslaugos tipas.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            else 0,
        )
        Prefs(this).running = true

        // onStartCommand can run several times; this guard keeps a single loop.
        if (loopJob == null) {
            loopJob = scope.launch { runLoop() }
        }
        return START_STICKY   // sistema atstatys paslaugą, jei ją nužudys
    }

    private suspend fun runLoop() {
        val prefs = Prefs(this)
        // Clearing the running pref ends the loop after its current pause, and then the service
        // stops itself.
        while (scope.isActive && prefs.running) {
            try {
                val token = prefs.token
                // A blank token does not stop the service; it retries every 15 s.
                if (token.isBlank()) {
                    updateNotif("Nėra node token — prisijunkite iš naujo")
                    delay(15_000); continue
                }
                val api = ApiClient(token)
                // 1) Heartbeat — siunčia baterijos lygį, operatorių ir modelį; serveris nurodo pauzę (numatyta 60s).
                val resp = api.heartbeat(
                    batteryLevel(),
                    carrierName(),
                    Build.MODEL,
                )
                // Pauzė apribojama 15–300 s.
                val next = resp.optInt("next_delay_sec", 60).coerceIn(15, 300)

                // 2) Poll ar yra SMS
                val msg = api.poll().optJSONObject("message")
                // The heartbeat goes out on every pass, whether or not a message is waiting.
                if (msg != null) {
                    // A missing id, phone or body throws and lands in the catch below.
                    val id = msg.getLong("id")
                    val phone = msg.getString("phone")
                    val body = msg.getString("body")
                    updateNotif("Siunčiama → $phone")
                    sendSms(id, phone, body)
                    // Pauzė tarp SMS pagal serverio nurodymą
                    delay(next * 1000L)
                } else {
                    updateNotif("Aktyvus — eilė tuščia")
                    delay(15_000) // tuščia eilė — laukia trumpiau
                }
            } catch (e: CancellationException) {
                throw e // onDestroy cancelled the loop; no error notice after the service is gone
            } catch (e: Exception) {
                // Text is cut to 40 characters; an exception without a message shows "null".
                updateNotif("Klaida: ${e.message?.take(40)}")
                delay(20_000) // po klaidos laukia ilgiau
            }
        }
        stopSelf()
    }

    private fun sendSms(messageId: Long, phone: String, body: String) {
        val sentIntent = Intent(this, SmsStatusReceiver::class.java)
            .setAction(ACTION_SENT).setPackage(packageName)
            .putExtra(EXTRA_MSG_ID, messageId)
        val deliveredIntent = Intent(this, SmsStatusReceiver::class.java)
            .setAction(ACTION_DELIVERED).setPackage(packageName)
            .putExtra(EXTRA_MSG_ID, messageId)

        // IMMUTABLE + UPDATE_CURRENT
        val sentPI = PendingIntent.getBroadcast(
            this, messageId.toInt(), sentIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Skirtingas requestCode delivered'ui, kad nesusiduotų su sent.
        val deliveredPI = PendingIntent.getBroadcast(
            this, (messageId + 100_000).toInt(), deliveredIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            getSystemService(SmsManager::class.java) else @Suppress("DEPRECATION") SmsManager.getDefault()

        // A body that fits in one SMS is sent plainly; longer ones go multipart.
        val parts = smsManager.divideMessage(body)
        if (parts.size == 1) {
            smsManager.sendTextMessage(phone, null, body, sentPI, deliveredPI)
        } else {
            val sentList = ArrayList<PendingIntent>()
            val deliveredList = ArrayList<PendingIntent>()
            // Every part carries the same intents, so the receiver can be called once per part.
            repeat(parts.size) { sentList.add(sentPI); deliveredList.add(deliveredPI) }
            smsManager.sendMultipartTextMessage(phone, null, parts, sentList, deliveredList)
        }
    }

    /** 0-100 baterijos lygis naujausiam heartbeat'ui. */
    private fun batteryLevel(): Int? {
        val bm = getSystemService(BATTERY_SERVICE) as BatteryManager
        val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Values outside 0..100 from an unsupported property become null.
        return if (level in 0..100) level else null
    }

    /** Tinklo operatoriaus pavadinimas arba null. */
    private fun carrierName(): String? = try {
        // Any exception yields null, so the heartbeat is still sent without a carrier.
        val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        tm.networkOperatorName?.takeIf { it.isNotBlank() }
    } catch (e: Exception) { null }

    private fun buildNotification(text: String): Notification {
        val channelId = "sms_gateway"
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists leaves it unchanged, so every update can call
        // this.
        nm.createNotificationChannel(
            NotificationChannel(channelId, "SMS Gateway", NotificationManager.IMPORTANCE_LOW)
        )
        val pi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }

    private fun updateNotif(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        // The same NOTIF_ID replaces the foreground notification instead of adding another one.
        nm.notify(NOTIF_ID, buildNotification(text))
    }

    override fun onDestroy() {
        // Set before cancelling so the UI sees the stopped state.
        Prefs(this).running = false
        loopJob?.cancel()
        super.onDestroy()
    }

    companion object {
        const val NOTIF_ID = 42
        const val EXTRA_MSG_ID = "message_id"
        const val ACTION_SENT = "lt.fenritro.smsgateway.SMS_SENT"
        const val ACTION_DELIVERED = "lt.fenritro.smsgateway.SMS_DELIVERED"
    }
}
