package lt.fenritro.smsgateway

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Pagrindinis langas: statistika, skirtukai (leadai, radaras, kontaktai, SMS, šliuzas). */
class MainActivity : AppCompatActivity() {

    lateinit var api: ApiClient
    private val scope = MainScope()
    private lateinit var prefs: Prefs
    private var tab = R.id.nav_leads
    private var nodesText = ""

    private val list by lazy { findViewById<RecyclerView>(R.id.list) }
    private val searchInput by lazy { findViewById<EditText>(R.id.searchInput) }
    private val actionButton by lazy { findViewById<Button>(R.id.actionButton) }
    private val gatewayToken by lazy { findViewById<EditText>(R.id.gatewayToken) }
    private val bottomNav by lazy { findViewById<BottomNavigationView>(R.id.bottomNav) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        if (!prefs.isLoggedIn) return openLogin()
        api = ApiClient(prefs.authToken)
        setContentView(R.layout.activity_main)
        findViewById<TextView>(R.id.userLabel).text = prefs.userName
        findViewById<View>(R.id.logoutButton).setOnClickListener { prefs.clearAuth(); openLogin() }
        list.layoutManager = LinearLayoutManager(this)
        findViewById<View>(R.id.searchButton).setOnClickListener { loadTab() }
        actionButton.setOnClickListener {
            if (tab == R.id.nav_radar) {
                io({ RadarScanCall(this).invoke() }) { toast("Rasta naujų įrašų: ${it.optInt("added")}"); loadTab() }
            } else {
                io({ HarvestCall(this, searchInput.text.toString().trim()).invoke() }) {
                    toast("Pridėta leadų: ${it.optInt("added")}"); loadTab()
                }
            }
        }
        findViewById<View>(R.id.saveTokenButton).setOnClickListener {
            prefs.token = gatewayToken.text.toString()
            toast("Tokenas išsaugotas")
        }
        findViewById<View>(R.id.createNodeButton).setOnClickListener {
            io({ CreateNodeCall(this).invoke() }) {
                prefs.token = it.optString("token")
                gatewayToken.setText(prefs.token)
                loadNodes()
            }
        }
        findViewById<View>(R.id.stopGatewayButton).setOnClickListener { toggleGateway() }
        bottomNav.setOnItemSelectedListener { tab = it.itemId; loadTab(); true }
        loadStats()
        loadTab()
    }

    private fun openLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    fun toast(msg: String?) = Toast.makeText(this, msg.orEmpty(), Toast.LENGTH_LONG).show()

    /** Vykdo užklausą IO gijoje, rezultatą — pagrindinėje; klaida rodoma pranešimu. */
    private fun <T> io(call: suspend () -> T, done: (T) -> Unit) = scope.launch {
        try {
            done(withContext(Dispatchers.IO) { call() })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            toast(e.message)
        } finally {
            findViewById<View>(R.id.progress).visibility = View.GONE
        }
    }

    fun loadStats() = io({ LoadStatsCall(this).invoke() }) { res ->
        val sms = res.optJSONObject("messages") ?: JSONObject()
        findViewById<TextView>(R.id.statsText).text =
            "Leadai: ${res.optInt("leads")} (karšti: ${res.optInt("hot")}) · SMS: " +
                sms.keys().asSequence().joinToString(", ") { "$it ${sms.optInt(it)}" }.ifEmpty { "0" }
    }

    private fun loadTab() {
        val more = tab == R.id.nav_more
        val searches = tab == R.id.nav_leads || tab == R.id.nav_contacts
        findViewById<TextView>(R.id.headerTitle).text = bottomNav.menu.findItem(tab).title
        searchInput.visibility = if (searches) View.VISIBLE else View.GONE
        findViewById<View>(R.id.searchButton).visibility = searchInput.visibility
        actionButton.visibility = if (tab == R.id.nav_leads || tab == R.id.nav_radar) View.VISIBLE else View.GONE
        actionButton.text = if (tab == R.id.nav_radar) "Skenuoti" else "Rinkti"
        findViewById<View>(R.id.panelMore).visibility = if (more) View.VISIBLE else View.GONE
        list.visibility = if (more) View.GONE else View.VISIBLE
        findViewById<View>(R.id.emptyText).visibility = View.GONE
        if (more) {
            gatewayToken.setText(prefs.token)
            showGatewayState()
            loadNodes()
            return
        }
        val q = searchInput.text.toString().trim()
        when (tab) {
            R.id.nav_contacts -> show({ ContactsCall(this, q).invoke() }, "contacts") {
                SimpleAdapter(it, isContact = true, onClick = ContactSelectedCallback(this))
            }
            R.id.nav_sms -> show({ smsMessagesRes() }, "messages") {
                SimpleAdapter(it, isSms = true, onClick = SmsSelectedCallback)
            }
            R.id.nav_radar -> show({ RadarCall(this).invoke() }, "posts") {
                SimpleAdapter(it, isRadar = true, onClick = RadarPitchCallback(this))
            }
            else -> show({ LeadsCall(this, q).invoke() }, "leads") {
                SimpleAdapter(it, onClick = LeadSelectedCallback(this))
            }
        }
    }

    private fun show(call: suspend () -> JSONObject, key: String, adapter: (List<JSONObject>) -> SimpleAdapter) {
        val shown = tab
        list.adapter = null
        findViewById<View>(R.id.progress).visibility = View.VISIBLE
        io(call) { res ->
            val items = res.items(key)
            if (shown == tab) {
                list.adapter = adapter(items)
                findViewById<View>(R.id.emptyText).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    /** Atsakymo sąrašas [key] kaip objektai; jei jo nėra — tuščias. */
    private fun JSONObject.items(key: String): List<JSONObject> {
        val arr = optJSONArray(key)
        return List(arr?.length() ?: 0) { arr!!.getJSONObject(it) }
    }

    fun showLeadActions(lead: JSONObject) {
        val details = listOf("city", "phone", "category", "source", "priority")
            .mapNotNull { lead.optString(it).ifBlank { null } }.joinToString("\n")
        AlertDialog.Builder(this)
            .setTitle(lead.optString("business_name"))
            .setMessage(details)
            .setPositiveButton("Siųsti SMS") { _, _ ->
                confirmSendSms(lead.optInt("id"), lead.optString("phone"), lead.optString("business_name"))
            }
            .setNegativeButton("Uždaryti", null)
            .show()
    }

    fun confirmSendSms(id: Int, phone: String, name: String) {
        AlertDialog.Builder(this)
            .setTitle("Siųsti SMS?")
            .setMessage("$name\n$phone")
            .setPositiveButton("Siųsti") { _, _ -> scope.launch { ConfirmSendSmsJob(this@MainActivity, id, phone).run() } }
            .setNegativeButton("Atšaukti", null)
            .show()
    }

    fun generatePitch(id: Int) = io({ RadarPitchCall(this, id).invoke() }) {
        AlertDialog.Builder(this).setTitle("Pasiūlymas").setMessage(it.optString("pitch"))
            .setPositiveButton("Gerai", null).show()
    }

    private fun loadNodes() = io({ LoadNodesCall(this).invoke() }) { res ->
        nodesText = res.items("nodes").joinToString("\n") { n ->
            "${n.optString("label")}: ${n.optString("last_heartbeat", "—")}, baterija " +
                "${n.optString("battery", "?")}%, ${n.optString("carrier", "?")}, ${n.optString("model")}"
        }.ifEmpty { "Node nėra" }
        showGatewayState()
    }

    private fun showGatewayState() {
        val running = prefs.running
        findViewById<Button>(R.id.stopGatewayButton).setText(if (running) R.string.stop else R.string.start)
        findViewById<TextView>(R.id.nodesInfo).text =
            getString(if (running) R.string.status_running else R.string.status_stopped) + "\n\n" + nodesText
    }

    private fun gatewayPermissions() = listOfNotNull(
        Manifest.permission.SEND_SMS,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null,
    )

    private fun toggleGateway() {
        if (prefs.running) {
            prefs.running = false
            stopService(Intent(this, SmsGatewayService::class.java))
            return showGatewayState()
        }
        val missing = gatewayPermissions().filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) startGateway() else ActivityCompat.requestPermissions(this, missing.toTypedArray(), 1)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            startGateway()
        }
    }

    private fun startGateway() {
        prefs.running = true
        ContextCompat.startForegroundService(this, Intent(this, SmsGatewayService::class.java))
        showGatewayState()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
