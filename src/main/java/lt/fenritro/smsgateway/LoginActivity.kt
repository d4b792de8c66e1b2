/*
 * Shows the sign-in form unless Prefs already reports a session, in which case it goes straight to
 * MainActivity. On submit it requires both fields, runs ApiClient.login on the IO dispatcher,
 * stores the returned token and name in Prefs, then opens MainActivity. Any failure appears as a
 * toast with the exception's message.
 */
package lt.fenritro.smsgateway

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Prisijungimo langas; prisijungusį vartotoją iškart nukreipia į MainActivity. */
class LoginActivity : AppCompatActivity() {

    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = Prefs(this)
        // Returning before setContentView means no form is inflated; openMain also finishes this
        // activity.
        if (prefs.isLoggedIn) return openMain()
        setContentView(R.layout.activity_login)
        val email = findViewById<EditText>(R.id.emailInput)
        val password = findViewById<EditText>(R.id.passwordInput)
        findViewById<Button>(R.id.loginButton).setOnClickListener {
            val e = email.text.toString().trim()
            val p = password.text.toString()
            // Empty input is refused here without any request being made.
            if (e.isEmpty() || p.isEmpty()) return@setOnClickListener toast("Įveskite el. paštą ir slaptažodį")
            scope.launch {
                try {
                    // The token is empty because no session exists yet.
                    val res = withContext(Dispatchers.IO) { ApiClient("").login(e, p) }
                    // getString throws when the reply has no token, which lands in the toast
                    // below. optString stores "" for a missing name.
                    prefs.authToken = res.getString("token")
                    prefs.userName = res.optString("name")
                    openMain()
                } catch (ex: CancellationException) {
                    // Rethrown so that cancelling the scope ends the coroutine instead of showing
                    // a toast.
                    throw ex
                } catch (ex: Exception) {
                    toast(ex.message)
                }
            }
        }
    }

    private fun toast(msg: String?) = Toast.makeText(this, msg.orEmpty(), Toast.LENGTH_LONG).show()

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        // Cancels a login still in flight, so openMain cannot run after the activity is destroyed.
        scope.cancel()
        super.onDestroy()
    }
}
