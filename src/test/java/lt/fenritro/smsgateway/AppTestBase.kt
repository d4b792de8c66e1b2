/*
 * Base for the Robolectric tests. Each test gets its own StubServer, and the URL system property
 * sends every ApiClient there. The helpers sign in directly through ApiClient, drive the main
 * looper while IO threads finish, and bind or tap list rows and dialog buttons.
 */
package lt.fenritro.smsgateway

import android.app.AlertDialog
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StubServer

/** Starts a fresh server stand-in for each test and points ApiClient at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: StubServer
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Builds a new Prefs on each access over the same application, so it always reads the stored
     * values.
     */
    val prefs get() = Prefs(app)

    @Before
    fun startServer() {
        server = StubServer().start()
        // Set before any request. ApiClient reads the property per request, so every client uses
        // this server.
        System.setProperty(ApiClient.URL_PROPERTY, server.url)
    }

    @After
    fun stopServer() = server.stop()

    fun signIn() {
        // These fixed credentials must match the server's account. getString fails the test if the
        // reply lacks a token or a name.
        val res = ApiClient("").login("vadybininkas@example.lt", "slaptas123")
        prefs.authToken = res.getString("token")
        prefs.userName = res.getString("name")
    }

    /** Runs the main looper until [done] holds, while the IO threads work. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Idling runs posted main-thread work, such as io's done callbacks. The sleep below
            // gives the IO threads time to progress.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // After 10 s this throws IllegalStateException("timed out").
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Binds row [i] of [list] as the RecyclerView would. */
    fun bind(list: RecyclerView, i: Int): SimpleAdapter.VH {
        val adapter = list.adapter as SimpleAdapter
        // Each call creates a new holder with view type 0 and binds row i into it.
        return adapter.onCreateViewHolder(list, 0).also { adapter.onBindViewHolder(it, i) }
    }

    fun tap(list: RecyclerView, i: Int) = bind(list, i).itemView.performClick()

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    fun confirmDialog() {
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the click posted, such as the next dialog or a launched coroutine.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
