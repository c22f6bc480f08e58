/*
 * Keeps everything the model and gateway read and write in SharedPreferences: the server and
 * website origins (stored settings that default to the server_url and website_url strings), the
 * installation id and credential (made once at random and kept), the connection flag and the
 * current session with its snapshot, focused item and list position.
 */
package app.evnolin.mixflix.data

import android.content.Context
import app.evnolin.mixflix.R
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

class DeviceVault(context: Context) {
    private val prefs = context.getSharedPreferences("device_vault", Context.MODE_PRIVATE)
    private val defaultServer = context.getString(R.string.server_url)
    private val defaultWebsite = context.getString(R.string.website_url)

    var server: String
        get() = prefs.getString("server", null) ?: defaultServer
        set(value) = prefs.edit().putString("server", value).apply()
    var website: String
        get() = prefs.getString("website", null) ?: defaultWebsite
        set(value) = prefs.edit().putString("website", value).apply()
    val installationId: String get() = kept("installationId") { UUID.randomUUID().toString() }

    fun credential(): String = kept("credential") {
        SecureRandom().let { random -> ByteArray(32).also(random::nextBytes) }.hex()
    }

    /** SHA-256 hex of the credential: what pairing sends in its place. */
    fun credentialHash(): String = MessageDigest.getInstance("SHA-256")
        .digest(credential().toByteArray(Charsets.UTF_8)).hex()

    var hasConnection: Boolean
        get() = prefs.getBoolean("hasConnection", false)
        set(value) = prefs.edit().putBoolean("hasConnection", value).apply()
    var sessionId: String?
        get() = prefs.getString("sessionId", null)
        set(value) = prefs.edit().putString("sessionId", value).apply()
    var sessionSnapshot: String?
        get() = prefs.getString("sessionSnapshot", null)
        set(value) = prefs.edit().putString("sessionSnapshot", value).apply()
    var focusedContentId: String?
        get() = prefs.getString("focusedContentId", null)
        set(value) = prefs.edit().putString("focusedContentId", value).apply()
    var listIndex: Int
        get() = prefs.getInt("listIndex", 0)
        set(value) = prefs.edit().putInt("listIndex", value).apply()
    var listOffset: Int
        get() = prefs.getInt("listOffset", 0)
        set(value) = prefs.edit().putInt("listOffset", value).apply()

    /** Clears what the connection and its session left; the origins and ids stay. */
    fun forget() {
        prefs.edit().apply {
            listOf("hasConnection", "sessionId", "sessionSnapshot", "focusedContentId", "listIndex", "listOffset").forEach(::remove)
        }.apply()
    }

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    private fun kept(key: String, make: () -> String): String =
        prefs.getString(key, null) ?: make().also { prefs.edit().putString(key, it).commit() }
}
