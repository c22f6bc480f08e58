/*
 * Wraps a device-authenticated JSON API under the configured server's /api/v1/tv prefix. Every
 * call goes through request, which checks the stored server origin, sends an optional JSON body
 * and returns the raw response text. The other methods parse that text into JSONObject or
 * JSONArray. All credentials, the installation id and the server address come from the shared
 * DeviceVault.
 */
package app.evnolin.mixflix.data

import app.evnolin.mixflix.domain.ContentType
import app.evnolin.mixflix.domain.Criteria
import java.net.HttpURLConnection
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class TvGateway(private val vault: DeviceVault) {

    suspend fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        authenticated: Boolean = true
    ): String = withContext(Dispatchers.IO) {
        // The origin is checked on every call, so a bad vault.server value fails with
        // IllegalArgumentException before any connection opens.
        val url = URI(validOrigin(vault.server) + "/api/v1/tv" + path).toURL()
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // With redirects off, a 3xx reply is not followed and ends in ApiFailure at the status
            // check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Accept", "application/json")
            if (authenticated) {
                // Pairing sends only credentialHash, while later calls present the credential
                // itself under the Device scheme.
                connection.setRequestProperty("Authorization", "Device ${vault.credential()}")
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Any status outside 200..299, for example 404, throws ApiFailure carrying that code,
            // and the response body is not read.
            if (connection.responseCode !in 200..299) throw ApiFailure(connection.responseCode)
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    suspend fun removeConnection() {
        request("/connection", method = "DELETE")
    }

    suspend fun bootstrap() = JSONObject(request("/bootstrap"))

    suspend fun pair() = JSONObject(
        request(
            "/pairing/start",
            method = "POST",
            authenticated = false,
            body = JSONObject()
                .put("installationId", vault.installationId)
                .put("name", "MixFlix TV")
                .put("credentialHash", vault.credentialHash())
                .put("country", Locale.getDefault().country)
        )
    )

    suspend fun apply(sessionId: String?, memberIds: Set<String>, criteria: Criteria): String {
        val body = JSONObject()
            .put("memberIds", JSONArray(memberIds.toList()))
            .put("criteria", criteria.toJson())
        // With no sessionId, a session is created and the server's id is returned; otherwise the
        // existing session is replaced by PUT and the same id comes back.
        return if (sessionId == null) JSONObject(request("/sessions", method = "POST", body = body)).getString("id")
        else sessionId.also { request("/sessions/$it", method = "PUT", body = body) }
    }

    suspend fun session(id: String) = JSONObject(request("/sessions/$id"))
    suspend fun recommendations(id: String) = JSONArray(request("/sessions/$id/recommendations"))

    suspend fun invite(kind: String, sessionId: String?) = JSONObject(
        request("/invitations", method = "POST", body = JSONObject().put("kind", kind).put("sessionId", sessionId ?: JSONObject.NULL))
    )

    suspend fun saveServices(ids: Set<String>) {
        request("/services", method = "PUT", body = JSONObject().put("serviceIds", JSONArray(ids.toList())))
    }

    companion object {
        // Accepts only a bare HTTPS origin: host required, no credentials, path, query or fragment.
        fun validOrigin(value: String): String {
            val uri = URI(value.trim().trimEnd('/'))
            require(uri.host != null && uri.userInfo == null && uri.query == null && uri.fragment == null && uri.path.isNullOrEmpty()) {
                "Use a server origin, without a path or credentials."
            }
            require(uri.scheme == "https") { "HTTPS is required outside debug builds." }
            return uri.toString()
        }
    }
}

/*
 * Converts search criteria to and from JSON and reads string sets, optional integers and localized
 * text out of JSON objects. toJson and criteria mirror each other. The content type is lowercased
 * on write and uppercased on read. Genre ids are integers in JSON and strings in Criteria. Absent
 * limits are written as JSON null, which optionalInt reads back as null. endedSeriesOnly is
 * written only when true, and a missing flag reads as false.
 */

/**
 * Each element is stringified, so numeric ids come back as text, and duplicates collapse into one
 * entry.
 */
fun JSONObject.strings(key: String): Set<String> {
    val array = optJSONArray(key) ?: return emptySet()
    return (0 until array.length()).map { array.get(it).toString() }.toSet()
}

/**
 * A missing key and an explicit JSON null both give null; a value that isn't numeric makes getInt
 * throw.
 */
fun JSONObject.optionalInt(key: String): Int? =
    if (isNull(key) || !has(key)) null else getInt(key)

/**
 * Every genre must be a numeric string, or toInt throws NumberFormatException.
 */
fun Criteria.toJson(): JSONObject =
    JSONObject()
        .put("contentType", type.name.lowercase())
        .put("miniseriesOnly", miniseriesOnly)
        .apply { if (endedSeriesOnly) put("endedSeriesOnly", true) }
        .put("genreIds", JSONArray(genres.map(String::toInt)))
        .put("maxRuntimeMinutes", maximumMinutes ?: JSONObject.NULL)
        .put("maxAge", maximumAge ?: JSONObject.NULL)
        .put("yearFrom", fromYear ?: JSONObject.NULL)
        .put("yearTo", toYear ?: JSONObject.NULL)

/**
 * A missing or unknown contentType throws, because getString and valueOf accept only known values.
 */
fun JSONObject.criteria(): Criteria =
    Criteria(
        type = ContentType.valueOf(getString("contentType").uppercase()),
        miniseriesOnly = optBoolean("miniseriesOnly"),
        endedSeriesOnly = optBoolean("endedSeriesOnly"),
        genres = strings("genreIds"),
        maximumMinutes = optionalInt("maxRuntimeMinutes"),
        maximumAge = optionalInt("maxAge"),
        fromYear = optionalInt("yearFrom"),
        toYear = optionalInt("yearTo"),
    )

// Falls back to English, then to whichever language comes first.
fun JSONObject.localized(key: String, language: String): String {
    // A key that is missing or isn't an object gives an empty string.
    val value = optJSONObject(key) ?: return ""
    return value.optString(language).ifBlank { value.optString("en") }.ifBlank {
        value.keys().asSequence().firstOrNull()?.let(value::getString).orEmpty()
    }
}
