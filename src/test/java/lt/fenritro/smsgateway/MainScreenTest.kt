/*
 * Drives LoginActivity and MainActivity against StubServer's data. It covers sign-in refusal and
 * success, sign-out, the launcher skip, lead search, harvest and SMS, contacts feeding the SMS
 * tab, and radar scan and pitch. Each step clicks, then waitUntil runs the looper until the row
 * count, toast or dialog shows the expected result; the expected counts assume the server's seed
 * data.
 */
package lt.fenritro.smsgateway

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainScreenTest : AppTestBase() {

    private fun open(): MainActivity {
        signIn()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private val MainActivity.list get() = findViewById<RecyclerView>(R.id.list)
    /**
     * Gives -1 while no adapter is set, so "not loaded yet" differs from an empty list (0).
     */
    private fun MainActivity.rows() = list.adapter?.itemCount ?: -1
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun signInRefusesAWrongPasswordThenOpensMainAndSignsOut() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With both fields empty, the toast appears at once and no request is made.
        login.findViewById<View>(R.id.loginButton).performClick()
        assertEquals("Įveskite el. paštą ir slaptažodį", ShadowToast.getTextOfLatestToast())
        login.findViewById<EditText>(R.id.emailInput).setText("vadybininkas@example.lt")
        login.findViewById<EditText>(R.id.passwordInput).setText("blogas")
        login.findViewById<View>(R.id.loginButton).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Neteisingas el. paštas arba slaptažodis" }
        // A refused login must not open MainActivity.
        assertEquals(null, shadowOf(login).nextStartedActivity)

        login.findViewById<EditText>(R.id.passwordInput).setText("slaptas123")
        login.findViewById<View>(R.id.loginButton).performClick()
        // A successful login finishes the form after starting MainActivity.
        waitUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)

        // The new activity reads the token and name that the login stored in Prefs.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Rasa Vadybininkė", main.text(R.id.userLabel))
        main.findViewById<View>(R.id.logoutButton).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(!prefs.isLoggedIn)
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // After sign-out the form stays open instead of forwarding.
        assertTrue(!again.isFinishing)
        val signedOut = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A signed-out MainActivity sends the user back to LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(signedOut).nextStartedActivity.component!!.className)
    }

    @Test
    fun launcherSkipsTheFormWhenSignedIn() {
        signIn()
        // Because the session exists before the form is built, onCreate forwards at once.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun leadsSearchHarvestAndSmsToALead() {
        val main = open()
        // Stats and the leads list load in parallel, so the wait covers both.
        waitUntil { main.rows() == 3 && main.text(R.id.statsText).startsWith("Leadai: 3 (karšti: 1)") }
        assertEquals("🔥 Kavinė Rytas", bind(main.list, 0).title.text.toString())
        assertEquals("Vilnius · Grožis · rankinis", bind(main.list, 2).meta.text.toString())
        main.findViewById<EditText>(R.id.searchInput).setText("vilnius")
        main.findViewById<View>(R.id.searchButton).performClick()
        // The lower-case "vilnius" must match case-insensitively.
        waitUntil { main.rows() == 2 }

        main.findViewById<EditText>(R.id.searchInput).setText("Klaipėda")
        // On the leads tab the action button harvests the typed city. The reload then searches the
        // same text, so it lists the 2 new leads.
        main.findViewById<View>(R.id.actionButton).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Pridėta leadų: 2" && main.rows() == 2 }

        main.findViewById<EditText>(R.id.searchInput).setText("Kirpykla")
        main.findViewById<View>(R.id.searchButton).performClick()
        waitUntil { main.rows() == 1 }
        // The tap opens the lead dialog. The first confirm presses "Siųsti SMS" and the second
        // presses "Siųsti" in the confirmation.
        tap(main.list, 0)
        confirmDialog()
        confirmDialog()
        // A lead with no phone is refused. sendSms returns the error instead of throwing, and the
        // error text must reach a toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Leadas neturi telefono numerio" }

        main.findViewById<EditText>(R.id.searchInput).setText("Ratas")
        main.findViewById<View>(R.id.searchButton).performClick()
        waitUntil { main.rows() == 1 }
        tap(main.list, 0)
        assertEquals("Autoservisas Ratas", shadowOf(dialog()!!).title)
        confirmDialog()
        confirmDialog()
        // The stats line must be refreshed after queueing and end with the new queued count.
        waitUntil { ShadowToast.getTextOfLatestToast() == "SMS eilėje" && main.text(R.id.statsText).endsWith("queued 1") }
    }

    @Test
    fun contactsQueueSmsThatTheSmsTabLists() {
        val main = open()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_contacts
        assertEquals("Kontaktai", main.text(R.id.headerTitle))
        waitUntil { main.rows() == 2 }
        // A contact tap goes straight to the confirmation, so one confirm suffices.
        tap(main.list, 0)
        confirmDialog()
        waitUntil { ShadowToast.getTextOfLatestToast() == "SMS eilėje" }

        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_sms
        waitUntil { main.rows() == 1 }
        // The SMS tab hides the search box.
        assertEquals(View.GONE, main.findViewById<View>(R.id.searchInput).visibility)
    }

    @Test
    fun radarScanFillsTheListAndATapShowsAPitch() {
        val main = open()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_radar
        // Before a scan, the list has an adapter with no rows and the empty text shows.
        waitUntil { main.rows() == 0 && main.findViewById<View>(R.id.emptyText).visibility == View.VISIBLE }
        main.findViewById<View>(R.id.actionButton).performClick()
        waitUntil { main.rows() == 2 }
        // Checked after the rows appear, since the toast is shown before loadTab runs.
        assertEquals("Rasta naujų įrašų: 2", ShadowToast.getTextOfLatestToast())
        tap(main.list, 0)
        // Tapping a post asks for a pitch, and the dialog must name the post's author.
        waitUntil { dialog()?.let { shadowOf(it).message.contains("Jonas") } == true }
    }
}
