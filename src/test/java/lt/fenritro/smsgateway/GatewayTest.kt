/*
 * Checks the gateway path against StubServer. The panel creates a node and toggles
 * SmsGatewayService; the service takes queued messages, sends them through the shadowed SmsManager
 * and reports heartbeats and statuses; and a blank node token stops sending. DeviceSmsManager is
 * the SmsManager shadow for every test in this class.
 */
package lt.fenritro.smsgateway

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.telephony.SmsManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.DeviceSmsManager

@Config(shadows = [DeviceSmsManager::class])
class GatewayTest : AppTestBase() {

    private fun createNode(): MainActivity {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting the tab fires the listener, which runs loadTab for the panel and so loadNodes.
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_more
        main.findViewById<View>(R.id.createNodeButton).performClick()
        // Waits until the node summary, filled after the node is created, contains "Android".
        waitUntil { main.findViewById<TextView>(R.id.nodesInfo).text.contains("Android") }
        return main
    }

    private fun messages() = ApiClient(prefs.authToken).smsMessages().getJSONArray("messages")

    private fun runService(done: () -> Boolean) {
        // Starts the service with flags 0 and startId 1.
        val service = Robolectric.buildService(SmsGatewayService::class.java).create().startCommand(0, 1)
        waitUntil(done)
        // Destroying the service stops its work before the next step of the test.
        service.destroy()
    }

    @Test
    fun panelCreatesANodeAndStartsAndStopsTheService() {
        val main = createNode()
        assertEquals(prefs.token, main.findViewById<EditText>(R.id.gatewayToken).text.toString())
        assertTrue(prefs.token.isNotBlank())
        val button = main.findViewById<Button>(R.id.stopGatewayButton)
        // Granted before the click, so toggleGateway starts the service at once instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS)
        button.performClick()
        assertEquals(SmsGatewayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("Sustabdyti šliuzą", button.text.toString())
        assertTrue(main.findViewById<TextView>(R.id.nodesInfo).text.startsWith("Šliuzas veikia"))
        button.performClick()
        // The second click stops the gateway and clears prefs.running.
        assertEquals("Paleisti šliuzą", button.text.toString())
        assertTrue(!prefs.running)
    }

    @Test
    fun serviceSendsQueuedSmsAndReportsDelivery() {
        createNode()
        val api = ApiClient(prefs.authToken)
        // send = true queues the message, which is what the service looks for.
        api.sendSms(2, "+37060000002", true)
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        runService { sms.lastSentTextMessageParams != null }
        assertEquals("+37060000002", sms.lastSentTextMessageParams.destinationAddress)
        assertTrue(sms.lastSentTextMessageParams.text.contains("Autoservisas Ratas"))
        val node = api.smsNodes().getJSONArray("nodes").getJSONObject(0)
        // The service's heartbeat must have stored these fields on the node.
        assertTrue(node.has("last_heartbeat") && node.has("model"))

        val reports = listOf(
            Triple(SmsGatewayService.ACTION_SENT, Activity.RESULT_OK, "sent"),
            Triple(SmsGatewayService.ACTION_DELIVERED, Activity.RESULT_OK, "delivered"),
            Triple(SmsGatewayService.ACTION_DELIVERED, 1, "failed"),
        )
        // Each step sends one broadcast with a result code and waits for the status the service
        // reports. Delivery with code 1 must give "failed".
        for ((action, code, status) in reports) {
            // setPackage keeps the broadcast inside the app. Id 1 is the only message queued so
            // far.
            val report = Intent(action).setPackage(app.packageName).putExtra(SmsGatewayService.EXTRA_MSG_ID, 1L)
            // Ordered, with the initial result code the service reads, as the system sends sent
            // and delivery results.
            app.sendOrderedBroadcast(report, null, null, null, code, null, null)
            waitUntil { messages().getJSONObject(0).getString("status") == status }
        }
        // The failed delivery is expected to report its code as the error text.
        assertEquals("resultCode=1", messages().getJSONObject(0).getString("error"))

        api.sendSms(1, "+37060000001", true)
        runService { sms.lastSentMultipartTextMessageParams != null }
        // Lead 1's text must be long enough to be split into several parts.
        assertTrue(sms.lastSentMultipartTextMessageParams.parts.size > 1)
    }

    @Test
    fun blankTokenIsShownAndNothingIsSent() {
        signIn()
        ApiClient(prefs.authToken).sendSms(2, "+37060000002", true)
        // The node token is blanked after queueing, so the service runs with no token.
        prefs.token = ""
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Reads the text of the service's notification, or null while it has none.
        val text = { nm.getNotification(SmsGatewayService.NOTIF_ID)?.extras?.getString("android.text") }
        runService { text()?.startsWith("Nėra node token") == true }
        Thread.sleep(500) // the loop's cancellation must post no error after the service is gone
        assertTrue(text()?.startsWith("Klaida") != true)
        // The message was never taken, so it stays queued.
        assertEquals("queued", messages().getJSONObject(0).getString("status"))
    }
}
