/*
 * Stand-in for the TV server, another program that cannot be had here: a small HTTPS server on
 * localhost that serves the JSON API under /api/v1/tv from memory. Its members, genres, services
 * and catalogue come from stubs/server/catalog.json. Opening a pairing path on its website
 * approves that device, as the phone's sign-in would. The key store is made with keytool on the
 * first start; clients trust it through javax.net.ssl.trustStore.
 */
package stubs

import app.evnolin.mixflix.data.strings
import app.evnolin.mixflix.ui.objects
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

const val STORE_PASSWORD = "stubpass"

class TvServer(private var port: Int = 0, data: File = File("stubs/server/catalog.json"), private val store: File = File("target/stub.p12")) {
    private class Failure(val status: Int) : Exception()
    class Device(val country: String) { var subscribed = emptySet<String>(); var initialized = false; val setups = mutableListOf<JSONObject>() }

    private val catalog = JSONObject(data.readText())
    private val pending = mutableMapOf<String, JSONObject>()
    /** Approved devices by credential hash, and sessions by id with their owner's hash. */
    val devices = mutableMapOf<String, Device>()
    val sessions = mutableMapOf<String, JSONObject>()
    private var server: HttpsServer? = null
    val origin get() = "https://localhost:$port"

    fun start(): TvServer {
        if (!store.exists()) {
            store.absoluteFile.parentFile.mkdirs()
            ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", store.path, "-storepass", STORE_PASSWORD).inheritIO().start().waitFor()
        }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, STORE_PASSWORD.toCharArray()) } }
        val managers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, STORE_PASSWORD.toCharArray()) }.keyManagers
        val context = SSLContext.getInstance("TLS").apply { init(managers, null, null) }
        server = HttpsServer.create(InetSocketAddress("localhost", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(context); createContext("/", ::handle); start()
        }
        port = server!!.address.port
        return this
    }

    fun stop() = server?.stop(0)

    private fun handle(exchange: HttpExchange) = synchronized(this) {
        val (status, body) = try { 200 to route(exchange) } catch (failure: Failure) { failure.status to JSONObject().put("status", failure.status) }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body is String) "text/plain" else "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Any {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().decodeToString().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        // The website's pairing page: the stand-in of a phone signing in and approving the TV.
        if (method == "GET" && path.startsWith("/pair/")) {
            val request = pending.remove(path.removePrefix("/pair/"))?.takeIf { it.getLong("expires") > System.currentTimeMillis() } ?: throw Failure(404)
            devices[request.getString("credentialHash")] = Device(request.optString("country"))
            return "This TV is now connected."
        }
        val api = path.removePrefix("/api/v1/tv")
        if (method == "POST" && api == "/pairing/start") {
            val token = UUID.randomUUID().toString()
            pending[token] = body.put("expires", System.currentTimeMillis() + 600_000)
            return link("/pair/$token")
        }
        val hash = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Device ")?.let(::sha256)
        val device = devices[hash] ?: throw Failure(401)
        val parts = api.split("/")
        return when {
            method == "GET" && api == "/bootstrap" -> JSONObject()
                .put("members", catalog.getJSONArray("members"))
                .put("recentViewers", members(device.setups.flatMap { it.strings("memberIds") }.toSet()))
                .put("genres", catalog.getJSONArray("genres")).put("services", catalog.getJSONArray("services"))
                .put("servicesInitialized", device.initialized).put("subscribed", JSONArray(device.subscribed))
                .put("country", device.country).put("setups", JSONArray(device.setups))
            method == "PUT" && api == "/services" -> JSONObject().also { device.subscribed = body.strings("serviceIds"); device.initialized = true }
            method == "DELETE" && api == "/connection" -> JSONObject().also { devices.remove(hash) }
            method == "POST" && api == "/sessions" -> JSONObject().put("id", save(device, hash!!, UUID.randomUUID().toString(), body))
            method == "POST" && api == "/invitations" -> {
                if (body.optString("kind") == "session") session(hash!!, body.optString("sessionId"))
                link("/join/${UUID.randomUUID()}")
            }
            parts.size in 3..4 && parts[1] == "sessions" -> {
                val session = session(hash!!, parts[2])
                when {
                    method == "PUT" && parts.size == 3 -> JSONObject().put("id", save(device, hash, parts[2], body))
                    method == "GET" && parts.size == 3 -> JSONObject().put("participants", members(session.strings("memberIds")))
                        .put("criteria", session.getJSONObject("criteria"))
                    method == "GET" && parts[3] == "recommendations" -> recommendations(session.getJSONObject("criteria"), device.subscribed)
                    else -> throw Failure(404)
                }
            }
            else -> throw Failure(404)
        }
    }

    private fun link(path: String) = JSONObject().put("path", path).put("expiresAt", Instant.now().plusSeconds(600).toString())

    private fun session(owner: String, id: String) = sessions[id]?.takeIf { it.getString("owner") == owner } ?: throw Failure(404)

    /** Stores the session and records it as the device's newest setup, replacing an equal one. */
    private fun save(device: Device, owner: String, id: String, body: JSONObject): String {
        val members = body.getJSONArray("memberIds"); val criteria = body.getJSONObject("criteria")
        sessions[id] = JSONObject().put("owner", owner).put("memberIds", members).put("criteria", criteria)
        val key = { setup: JSONObject -> setup.strings("memberIds").sorted().toString() + setup.getJSONObject("criteria") }
        val setup = JSONObject().put("memberIds", members).put("criteria", criteria).put("lastUsedAt", Instant.now().toString())
        device.setups.removeAll { key(it) == key(setup) }
        device.setups.add(0, setup)
        return id
    }

    private fun members(ids: Set<String>) = JSONArray(catalog.getJSONArray("members").objects().filter { it.getString("id") in ids })

    /** The catalogue's items that match the criteria and stream on a subscribed service. */
    fun recommendations(criteria: JSONObject, subscribed: Set<String>): JSONArray {
        val type = criteria.getString("contentType")
        val aliases = catalog.getJSONArray("genres").objects().map { it.strings("movieIds") + it.strings("seriesIds") + it.get("tmdbId").toString() }
        val wanted = criteria.strings("genreIds").flatMap { id -> aliases.filter { id in it }.flatten() }.toSet()
        fun within(limit: String, value: Int, atMost: Boolean = true) =
            criteria.isNull(limit) || criteria.getInt(limit).let { if (atMost) value <= it else value >= it }
        return JSONArray(catalog.getJSONArray("catalogue").objects().filter { item ->
            (type == "either" || type == item.getString("type")) &&
                (type != "series" || (!criteria.optBoolean("miniseriesOnly") || item.optBoolean("miniseries")) &&
                    (!criteria.optBoolean("endedSeriesOnly") || item.optBoolean("ended"))) &&
                (wanted.isEmpty() || item.strings("genreIds").any { it in wanted }) &&
                within("maxRuntimeMinutes", item.getInt("runtime")) && within("maxAge", item.getInt("age")) &&
                within("yearTo", item.getInt("year")) && within("yearFrom", item.getInt("year"), atMost = false) &&
                item.strings("services").any { it in subscribed }
        })
    }
}

private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** Starts the stand-in by itself on the given port (8443 by default). */
fun main(args: Array<String>) {
    println("TV server stand-in at " + TvServer(args.firstOrNull()?.toInt() ?: 8443).start().origin)
}
