// Stand-in for the app's sales and SMS gateway server, which cannot be had here: not the real
// server. State lives in memory, seeded from stubs/seed.json; it listens on a free loopback port.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves a JSON API from in-memory lists seeded from the seed file: start() registers one handler
 * for every path under /api/, and answer() reads the body, the q query value and the Bearer token,
 * then runs route() under a lock on this object, turning a thrown Refused into its code and a body
 * with an "error" field. route() lets login through without a token, accepts sms-gateway/ paths
 * only with a token issued by a POST to sms/nodes, and accepts every other path only with a token
 * returned by login. A message saved with "send" true is queued; poll hands the oldest queued
 * message to a node and marks it sending, and status then sets its final state.
 */
class StubServer(seedFile: File = File("stubs/seed.json")) {
    private class Refused(val code: Int, message: String, val body: JSONObject = JSONObject()) : Exception(message)

    private val seed = JSONObject(seedFile.readText())
    private val leads = seed.getJSONArray("leads").let { a -> MutableList(a.length()) { a.getJSONObject(it) } }
    private val messages = mutableListOf<JSONObject>()
    private val found = mutableListOf<JSONObject>()
    private val nodes = mutableListOf<JSONObject>()
    private val nodeTokens = mutableMapOf<String, JSONObject>()
    private val sessions = mutableSetOf<String>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL for ApiClient's `smsgateway.api` setting. */
    val url get() = "http://${InetAddress.getLoopbackAddress().hostAddress}:${http.address.port}/api/"

    fun start() = apply {
        http.createContext("/api/") { ex -> answer(ex) }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun answer(ex: HttpExchange) {
        val (code, res) = try {
            val text = ex.requestBody.readBytes().decodeToString()
            val q = ex.requestURI.rawQuery?.split("&")?.firstOrNull { it.startsWith("q=") }
            val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
            synchronized(this) {
                200 to route(
                    ex.requestMethod,
                    ex.requestURI.path.removePrefix("/api/"),
                    if (text.isBlank()) JSONObject() else JSONObject(text),
                    URLDecoder.decode(q?.removePrefix("q=").orEmpty(), "UTF-8").trim(),
                    auth,
                )
            }
        } catch (e: Refused) {
            e.code to e.body.put("error", e.message)
        }
        val bytes = res.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, body: JSONObject, q: String, auth: String): JSONObject {
        if (path == "login") return login(body)
        if (path.startsWith("sms-gateway/")) {
            val node = nodeTokens[auth] ?: throw Refused(401, "Nežinomas node tokenas")
            return gateway(path.removePrefix("sms-gateway/"), node, body)
        }
        if (auth !in sessions) throw Refused(401, "Neprisijungta")
        return when (path) {
            "leads" -> JSONObject().put("leads", JSONArray(leads.filter { matches(it, q, "business_name", "city", "category") }))
            "contacts" -> JSONObject().put("contacts", JSONArray(leads.filter { it.optString("phone").isNotBlank() }.map {
                JSONObject().put("id", it.getInt("id")).put("name", it.getString("business_name"))
                    .put("phone", it.getString("phone")).put("city", it.optString("city")).put("priority", it.optString("priority"))
            }.filter { matches(it, q, "name", "city", "phone") }))
            "leads/harvest" -> harvest(body.optString("city").trim())
            "radar" -> JSONObject().put("posts", JSONArray(found))
            "radar/scan" -> radarScan()
            "radar/pitch" -> radarPitch(body.optInt("id"))
            "sms/send" -> sendSms(body)
            "sms" -> JSONObject().put("messages", JSONArray(messages.reversed()))
            "stats" -> JSONObject().put("leads", leads.size).put("hot", leads.count { it.optString("priority") == "hot" })
                .put("messages", JSONObject(messages.groupingBy { it.getString("status") }.eachCount()))
            "sms/nodes" -> if (method == "POST") createNode(body.getString("label")) else JSONObject().put("nodes", JSONArray(nodes))
            else -> throw Refused(404, "Nėra tokio kelio: $path")
        }
    }

    private fun matches(item: JSONObject, q: String, vararg keys: String) =
        q.isEmpty() || keys.any { item.optString(it).contains(q, ignoreCase = true) }

    private fun login(body: JSONObject): JSONObject {
        val account = seed.getJSONObject("account")
        if (body.optString("email") != account.getString("email") || body.optString("password") != account.getString("password")) {
            throw Refused(401, "Neteisingas el. paštas arba slaptažodis")
        }
        val token = UUID.randomUUID().toString()
        sessions += token
        return JSONObject().put("token", token).put("name", account.getString("name"))
    }

    private fun harvest(city: String): JSONObject {
        if (city.isEmpty()) throw Refused(400, "Nenurodytas miestas")
        val directory = seed.getJSONObject("directory")
        val key = directory.keys().asSequence().firstOrNull { it.equals(city, ignoreCase = true) }
        val businesses = key?.let { directory.getJSONArray(it) } ?: JSONArray()
        var added = 0
        for (i in 0 until businesses.length()) {
            val b = businesses.getJSONObject(i)
            if (leads.any { it.getString("business_name") == b.getString("business_name") }) continue
            leads += JSONObject(b.toString()).put("id", (leads.maxOfOrNull { it.getInt("id") } ?: 0) + 1)
                .put("city", key).put("source", "harvest").put("priority", "normal")
            added++
        }
        return JSONObject().put("added", added)
    }

    private fun radarScan(): JSONObject {
        val keywords = seed.getJSONArray("radar_keywords").let { a -> List(a.length()) { a.getString(it) } }
        val posts = seed.getJSONArray("posts")
        var added = 0
        for (i in 0 until posts.length()) {
            val post = posts.getJSONObject(i)
            val keyword = keywords.firstOrNull { post.getString("text").contains(it, ignoreCase = true) } ?: continue
            if (found.any { it.getInt("id") == i + 1 }) continue
            found += JSONObject().put("id", i + 1).put("platform", post.getString("platform"))
                .put("author", post.getString("author")).put("matched_keyword", keyword).put("post_text", post.getString("text"))
            added++
        }
        return JSONObject().put("added", added)
    }

    private fun radarPitch(id: Int): JSONObject {
        val post = found.firstOrNull { it.getInt("id") == id } ?: throw Refused(404, "Įrašas nerastas")
        return JSONObject().put("pitch", "Sveiki, ${post.getString("author")}! Pamatėme jūsų įrašą " +
            "${post.getString("platform")} tinkle („${post.getString("matched_keyword")}“) — galime padėti. Parašykite mums!")
    }

    private fun sendSms(body: JSONObject): JSONObject {
        val lead = leads.firstOrNull { it.getInt("id") == body.optInt("lead_id") }
            ?: throw Refused(404, "Leadas nerastas", JSONObject().put("success", false))
        val phone = body.optString("phone").trim()
        if (phone.isEmpty()) throw Refused(400, "Leadas neturi telefono numerio", JSONObject().put("success", false))
        val message = JSONObject().put("id", messages.size + 1).put("lead_id", lead.getInt("id")).put("phone", phone)
            .put("direction", "outbound").put("status", if (body.optBoolean("send")) "queued" else "draft")
            .put("body", "Sveiki, ${lead.getString("business_name")}! Turime pasiulyma jusu verslui: nauji klientai kas savaite. Atsakykite TAIP.")
        messages += message
        return JSONObject().put("success", true).put("message", message)
    }

    private fun createNode(label: String): JSONObject {
        val token = UUID.randomUUID().toString()
        val node = JSONObject().put("id", nodes.size + 1).put("label", label)
        nodes += node
        nodeTokens[token] = node
        return JSONObject().put("node", node).put("token", token)
    }

    private fun gateway(path: String, node: JSONObject, body: JSONObject): JSONObject = when (path) {
        "heartbeat" -> {
            node.put("last_heartbeat", Instant.now().toString()).put("battery", body.opt("battery"))
                .put("carrier", body.opt("carrier")).put("model", body.optString("model"))
            JSONObject().put("next_delay_sec", seed.getInt("next_delay_sec"))
        }
        "poll" -> {
            val message = messages.firstOrNull { it.getString("status") == "queued" }
            message?.put("status", "sending")?.put("node_id", node.getInt("id"))
            JSONObject().put("message", message?.let {
                JSONObject().put("id", it.getInt("id")).put("phone", it.getString("phone")).put("body", it.getString("body"))
            })
        }
        "status" -> {
            val message = messages.firstOrNull { it.getInt("id") == body.optInt("message_id") }
                ?: throw Refused(404, "Žinutė nerasta")
            message.put("status", body.getString("status")).put("error", body.opt("error"))
            JSONObject().put("ok", true)
        }
        else -> throw Refused(404, "Nėra tokio kelio: $path")
    }
}
