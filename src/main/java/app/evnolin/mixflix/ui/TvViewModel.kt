/*
 * Drives a TV app's screen flow, held as a string in `screen` ("welcome", "pairing", "settings",
 * "home", "setup", "session", "invitation", "forget"), and exposes Compose state for the UI to
 * read. User actions either change state directly or go through `launch`, which runs one suspend
 * block at a time under the `operations` mutex and sends failures to `fail`. While the app is in
 * the foreground, a loop reloads bootstrap data every five seconds and, on the session or
 * invitation screens, also refreshes the active session and its QR invitation. `load` fills
 * viewers, genres, services and setups from the gateway, while `refreshSession` pulls
 * participants, criteria and recommendations and saves a snapshot that `init` restores on the next
 * start.
 */
package app.evnolin.mixflix.ui

import android.app.Application
import android.content.pm.PackageManager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import app.evnolin.mixflix.R
import app.evnolin.mixflix.data.ApiFailure
import app.evnolin.mixflix.data.DeviceVault
import app.evnolin.mixflix.data.TvGateway
import app.evnolin.mixflix.data.criteria
import app.evnolin.mixflix.data.localized
import app.evnolin.mixflix.data.strings
import app.evnolin.mixflix.domain.Criteria
import app.evnolin.mixflix.domain.Viewer
import app.evnolin.mixflix.domain.ViewingSetup
import app.evnolin.mixflix.domain.forConfiguration

import java.text.Collator
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

class TvViewModel(application: Application) : AndroidViewModel(application) {
    private val vault = DeviceVault(application)
    private val api = TvGateway(vault)
    /**
     * `poll` is the running foreground loop, if any; `foreground` keeps the last value passed to
     * `setForeground` so `forget` can restart the loop in the same mode.
     */
    private var poll: Job? = null; private var foreground = false
    var screen by mutableStateOf(if (vault.hasConnection) "home" else "welcome"); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var paired by mutableStateOf(vault.hasConnection); private set
    var viewers by mutableStateOf(emptyList<Viewer>()); private set
    var selected by mutableStateOf(emptySet<String>()); private set
    var criteria by mutableStateOf(Criteria()); private set
    var setups by mutableStateOf(emptyList<ViewingSetup>()); private set
    // Available genres (TMDB id, display name) and the map from any genre id to its TMDB id.
    var genreOptions by mutableStateOf(emptyList<Pair<String, String>>()); private set
    /**
     * Maps every movie id, series id and TMDB id to its TMDB id; it is rebuilt on each `load`.
     */
    private var genreAliases by mutableStateOf(emptyMap<String, String>())
    /** Every genre alias with the label of the TMDB genre it resolves to. */
    val genreLabels: List<Pair<String, String>> get() =
        genreAliases.entries.map { (alias, id) ->
            alias to (genreOptions.firstOrNull { it.first == id }?.second ?: alias)
        }
    /**
     * Compares by resolved TMDB id, so a stored alias counts as selected: if "a" maps to "t" and
     * the criteria hold "a", then `isGenreSelected("t")` is true.
     */
    fun isGenreSelected(id: String) = criteria.genres.any { (genreAliases[it] ?: it) == id }
    fun toggleGenre(id: String) {
        val on = isGenreSelected(id)
        // Drops every stored id that resolves to `id` and adds back only the TMDB id when
        // switching on. For example, genres {"a","b"} with both mapping to "t" become {} when
        // toggled off; toggling on again stores {"t"}.
        val others = criteria.genres.filterNot { (genreAliases[it] ?: it) == id }.toSet()
        update(criteria.copy(genres = if (on) others else others + id))
    }
    var services by mutableStateOf(emptyList<JSONObject>()); private set
    var subscribed by mutableStateOf(emptySet<String>()); private set
    var servicesInitialized by mutableStateOf(false); private set
    var country by mutableStateOf(""); private set
    var recommendations by mutableStateOf(emptyList<JSONObject>()); private set
    var participantNames by mutableStateOf(""); private set
    var invitationKind by mutableStateOf("device"); private set
    var invitationUrl by mutableStateOf<String?>(null); private set
    var invitationExpiry by mutableStateOf<Long?>(null); private set
    var sessionInvitationUrl by mutableStateOf<String?>(null); private set
    var sessionInvitationExpiry by mutableStateOf<Long?>(null); private set
    var sessionInvitationError by mutableStateOf<String?>(null); private set
    var sessionQrLoading by mutableStateOf(false); private set
    /**
     * `sessionId` starts from the vault, so a session survives restarts. `editingCurrentSession`
     * decides whether `apply` updates that session or asks for a new one.
     */
    private var sessionId: String? = vault.sessionId; private var editingCurrentSession = false
    /**
     * `invitationSessionId` records which session the current QR was made for.
     * `nextInvitationAttempt` is an epoch-millisecond time before which unforced QR requests are
     * skipped; 0 means no wait.
     */
    private var invitationSessionId: String? = null; private var nextInvitationAttempt = 0L
    /**
     * Serialises `launch` blocks and poll iterations, so loads and session updates never overlap.
     */
    private val operations = Mutex()
    // Display names of recent viewers by id.
    var recentNames by mutableStateOf(emptyMap<String, String>()); private set
    /**
     * A stored connection starts as "connecting" until the first successful request sets "online".
     */
    var connectionState by mutableStateOf(if (vault.hasConnection) "connecting" else "online"); private set
    var detailContent by mutableStateOf<JSONObject?>(null); private set
    var focusedContentId by mutableStateOf(vault.focusedContentId); private set
    /**
     * Each increment signals the UI to move focus back, for example after details close or on
     * return to the session.
     */
    var restoreFocusToken by mutableIntStateOf(0); private set
    /**
     * List scroll position, mirrored to the vault by `rememberList` so it survives restarts.
     */
    var listIndex = vault.listIndex; private set; var listOffset = vault.listOffset; private set

    init {
        // Restore the stored session's last state when it belongs to the current session.
        runCatching {
            val snapshot = vault.sessionSnapshot?.let { JSONObject(it) }
            // A snapshot from an older session is ignored, so recommendations never show under the
            // wrong session.
            if (snapshot != null && snapshot.getString("id") == sessionId) {
                country = snapshot.optString("country")
                recommendations = snapshot.getJSONArray("recommendations").objects()
                val session = snapshot.getJSONObject("session")
                criteria = session.getJSONObject("criteria").criteria()
                selected = session.getJSONArray("participants").objects().map { it.getString("id") }.toSet()
            }
        }
    }

    val active: Boolean get() = sessionId != null
    val installationId: String get() = vault.installationId
    /**
     * Strips dashes and keeps the first eight characters in upper case; for example,
     * "1a2b-3c4d-5e6f" gives "1A2B3C4D".
     */
    val pairingCode: String get() = vault.installationId.replace("-", "").take(8).uppercase()
    val privacyUrl: String get() = "${vault.website}/privacy"
    val privacyQrUrl: String get() = websiteUrl("/privacy")
    private val language: String get() = Locale.getDefault().language

    /** URL for a website page with the app's language added as `lang`, before any fragment. */
    private fun websiteUrl(path: String): String {
        // With `language` "de", the path "/pair?c=1#x" becomes "<website>/pair?c=1&lang=en#x".
        // Only Finnish is passed through; every other language becomes "en".
        val anchor = path.indexOf('#')
        val page = if (anchor >= 0) path.substring(0, anchor) else path
        val fragment = if (anchor >= 0) path.substring(anchor) else ""
        val separator = if (page.contains('?')) "&" else "?"
        val webLanguage = if (language.equals("fi", true)) "fi" else "en"
        return "${vault.website}$page${separator}lang=$webLanguage$fragment"
    }

    private fun text(id: Int) = getApplication<Application>().getString(id)

    /**
     * A 401 marks the connection "unauthorized", and other 4xx codes leave the state unchanged.
     * 5xx codes and non-API exceptions mean "offline".
     */
    private fun fail(exception: Exception) {
        connectionState = when {
            exception is ApiFailure && exception.status == 401 -> "unauthorized"
            exception is ApiFailure && exception.status < 500 -> connectionState
            else -> "offline"
        }
        error = when {
            exception is ApiFailure && exception.status == 401 -> text(R.string.auth_error)
            exception is ApiFailure -> "${text(R.string.request_error)} (${exception.status})"
            else -> text(R.string.connection_error)
        }
    }

    /**
     * A call made while another operation runs is dropped, not queued. `connectionState` becomes
     * "online" only after the block succeeds.
     */
    private fun launch(block: suspend () -> Unit) {
        if (busy) return
        busy = true; error = null
        viewModelScope.launch {
            // Cancellation is rethrown so it is not reported as an error, and `busy` is always
            // cleared in `finally`.
            try { operations.withLock { block() }; connectionState = "online" }
            catch (exception: CancellationException) { throw exception }
            catch (exception: Exception) { fail(exception) }
            finally { busy = false }
        }
    }

    /**
     * The vault is written only when the id actually changes, which avoids a write on every focus
     * event.
     */
    fun focusContent(id: String) { if (focusedContentId != id) { focusedContentId = id; vault.focusedContentId = id } }
    fun rememberList(index: Int, offset: Int) { listIndex = index; listOffset = offset; vault.listIndex = index; vault.listOffset = offset }
    fun showDetails(content: JSONObject) { focusContent(content.getString("id")); detailContent = content }
    fun closeDetails() { detailContent = null; restoreFocusToken++ }

    fun setForeground(value: Boolean) {
        // Any previous loop is always cancelled first, so at most one poll runs; passing false
        // just stops polling.
        foreground = value; poll?.cancel(); if (!value) return
        poll = viewModelScope.launch {
            while (isActive) {
                // An iteration is skipped while a user operation is busy, but the five-second
                // delay still applies.
                if (!busy) try { operations.withLock {
                    val wasPaired = paired
                    load()
                    // The first successful load after being unpaired moves the pairing screen
                    // forward to home, or to settings if services were never set up.
                    if (!wasPaired) screen = if (servicesInitialized) "home" else "settings"
                    if (active && screen in listOf("session", "invitation")) { if (screen == "session") ensureSessionInvitation(); refreshSession() }
                    connectionState = "online"; error = null
                } } catch (exception: CancellationException) { throw exception } catch (exception: ApiFailure) { if (!(exception.status == 401 && !paired)) fail(exception) } catch (exception: Exception) { fail(exception) }
                delay(5000)
            }
        }
    }

    private suspend fun load() {
        // Every field is read with `get…`, so a missing key throws and aborts the load before
        // `paired` is set.
        val bootstrap = api.bootstrap(); viewers = bootstrap.getJSONArray("members").objects().map { Viewer(it.getString("id"), it.getString("displayName")) }
        recentNames = bootstrap.getJSONArray("recentViewers").objects().associate { it.getString("id") to it.getString("displayName") }
        val genres = bootstrap.getJSONArray("genres").objects()
        // Localized genre labels, one per TMDB id, sorted by the locale's collation.
        val collator = Collator.getInstance(Locale.forLanguageTag(language))
        // `distinctBy` keeps the first entry for each TMDB id, and the collator orders names by
        // the app language's rules.
        genreOptions = genres.map { it.getInt("tmdbId").toString() to it.localized("names", language) }.distinctBy { it.first }
            .sortedWith { a, b -> collator.compare(a.second, b.second) }
        // Movie and series genre ids, and the TMDB id itself, all resolve to the TMDB id.
        genreAliases = genres.flatMap { genre ->
            val id = genre.getInt("tmdbId").toString()
            (genre.strings("movieIds") + genre.strings("seriesIds") + id).map { it to id }
        }.toMap()
        services = bootstrap.getJSONArray("services").objects().sortedWith(compareBy { it.localized("names", language).lowercase(Locale.getDefault()) })
        servicesInitialized = bootstrap.getBoolean("servicesInitialized")
        // While a paired user is on settings, polling does not overwrite their unsaved service
        // toggles.
        if (screen != "settings" || !paired) {
            subscribed = bootstrap.strings("subscribed")
            // Before services have ever been saved, the selection is prefilled from apps installed
            // on the device.
            if (!servicesInitialized) subscribed = detectedSubscriptions()
        }
        country = bootstrap.getString("country"); setups = bootstrap.getJSONArray("setups").objects().map { ViewingSetup(it.strings("memberIds"), it.getJSONObject("criteria").criteria(), Instant.parse(it.getString("lastUsedAt")).toEpochMilli()) }
        // Reaching here means the bootstrap call succeeded, which is what marks the device as
        // paired.
        paired = true; vault.hasConnection = true
    }

    /**
     * A 401 means the device is not registered, so a pairing link and its expiry are fetched and
     * the pairing screen is shown; any other failure goes to `fail`.
     */
    fun connect() = launch {
        try { load(); screen = if (servicesInitialized) "home" else "settings" }
        catch (exception: ApiFailure) { if (exception.status != 401) throw exception
            api.pair().let { invitationUrl = websiteUrl(it.getString("path")); invitationExpiry = Instant.parse(it.getString("expiresAt")).toEpochMilli() }; screen = "pairing" }
    }
    /**
     * The session is refreshed only when one is active and on screen; in that case the QR is
     * re-requested even if it is still valid.
     */
    fun refresh() = launch { load(); if (!active || screen != "session") return@launch
        ensureSessionInvitation(true)
        refreshSession() }
    fun home() { screen = if (paired) "home" else "welcome" }
    fun settings() { screen = if (paired) "settings" else "welcome" }
    fun newSession() { selected = emptySet(); criteria = Criteria(); editingCurrentSession = false; screen = "setup" }
    /**
     * The criteria pass through `forConfiguration` before the setup screen shows them.
     */
    fun resume(setup: ViewingSetup) { selected = setup.viewerIds; criteria = setup.criteria.forConfiguration(); editingCurrentSession = false; screen = "setup" }
    /**
     * `refresh` may be dropped if another operation is running; the poll loop refreshes the
     * session later.
     */
    fun continueSession() { screen = "session"; restoreFocusToken++; refresh() }
    fun toggleViewer(id: String) { selected = if (id in selected) selected - id else selected + id }
    fun update(value: Criteria) { criteria = value.forConfiguration() }

    fun apply() = launch {
        // The current id is sent only when editing, so otherwise the server is asked for a new
        // session.
        criteria = criteria.forConfiguration(); val previous = sessionId; sessionId = api.apply(if (editingCurrentSession) sessionId else null, selected, criteria); vault.sessionId = sessionId
        // A different session starts with cleared recommendations, focus and invitation.
        if (previous != sessionId) {
            recommendations = emptyList()
            vault.sessionSnapshot = null
            focusedContentId = null
            vault.focusedContentId = null
            rememberList(0, 0)
            detailContent = null
            clearSessionInvitation()
        }
        // Load runs last so the setups list reflects the session just applied.
        screen = "session"; ensureSessionInvitation(); refreshSession(); load()
    }

    /**
     * Without an active session this returns at once.
     */
    private suspend fun refreshSession() {
        val id = sessionId ?: return
        try {
            val session = api.session(id); val people = session.getJSONArray("participants").objects()
            participantNames = people.joinToString(" + ") { it.getString("displayName") }
            // Selection and criteria follow the session as stored by the server.
            selected = people.map { it.getString("id") }.toSet()
            criteria = session.getJSONObject("criteria").criteria()
            val items = api.recommendations(id)
            recommendations = items.objects()
            vault.sessionSnapshot = JSONObject().put("id", id).put("country", country).put("session", session).put("recommendations", items).toString()
        } catch (exception: ApiFailure) {
            // A 404 means the session no longer exists: all local session state is cleared and the
            // screen returns home. Other errors go to the caller.
            if (exception.status != 404) throw exception; sessionId = null; vault.sessionId = null; vault.sessionSnapshot = null; recommendations = emptyList(); detailContent = null; clearSessionInvitation(); screen = "home"
        }
    }
    /**
     * Marks the edit as targeting the current session, so `apply` reuses its id.
     */
    fun adjust() { criteria = criteria.forConfiguration(); editingCurrentSession = true; screen = "setup" }
    /**
     * The session id is passed along, and it may be null when no session is active.
     */
    fun invite(kind: String) = launch { api.invite(kind, sessionId).let { invitationKind = kind; invitationUrl = websiteUrl(it.getString("path")); invitationExpiry = Instant.parse(it.getString("expiresAt")).toEpochMilli() }; screen = "invitation" }
    fun refreshSessionInvitation() = launch { ensureSessionInvitation(true) }

    private suspend fun ensureSessionInvitation(force: Boolean = false) {
        val id = sessionId ?: return
        val now = System.currentTimeMillis()
        // Keep the current QR while it belongs to this session and stays valid for more than a minute.
        if (!force && invitationSessionId == id && (sessionInvitationExpiry ?: 0L) > now + 60_000) return
        // After a failure, unforced attempts wait 30 seconds.
        if (!force && now < nextInvitationAttempt) return
        sessionQrLoading = true; try {
            api.invite("session", id).let {
                sessionInvitationUrl = websiteUrl(it.getString("path")); sessionInvitationExpiry = Instant.parse(it.getString("expiresAt")).toEpochMilli()
                invitationSessionId = id; sessionInvitationError = null; nextInvitationAttempt = 0
            }
        } catch (exception: CancellationException) { throw exception } catch (_: Exception) {
            sessionInvitationError = text(R.string.connection_error); nextInvitationAttempt = now + 30_000
        } finally { sessionQrLoading = false }
    }

    /**
     * Resetting `nextInvitationAttempt` lets the next session ask for a QR at once.
     */
    private fun clearSessionInvitation() {
        sessionInvitationUrl = null; sessionInvitationExpiry = null; sessionInvitationError = null
        invitationSessionId = null; nextInvitationAttempt = 0
    }
    /**
     * Local toggles only; `saveServices` sends them.
     */
    fun toggleService(id: String) { subscribed = if (id in subscribed) subscribed - id else subscribed + id }
    /**
     * Reloading after the save sets `servicesInitialized` from the server before the home screen
     * shows.
     */
    fun saveServices() = launch { api.saveServices(subscribed); load(); screen = "home" }
    /**
     * A service counts as subscribed if any of its listed Android packages is installed; a missing
     * package is treated as not installed.
     */
    private fun detectedSubscriptions(): Set<String> {
        val packages = getApplication<Application>().packageManager
        return services.filter { service ->
            service.strings("androidPackages").any { packageName ->
                try { packages.getPackageInfo(packageName, 0); true } catch (_: PackageManager.NameNotFoundException) { false }
            }
        }.map { it.getString("id") }.toSet()
    }
    fun name(value: JSONObject, key: String = "names") = value.localized(key, language)
    fun confirmForget() { screen = "forget" }
    /**
     * The server call runs first, so if it fails no local state is cleared. The final
     * `setForeground` cancels the old loop and restarts it if the app is still in front.
     */
    fun forget() = launch { api.removeConnection(); poll?.cancel(); vault.forget(); paired = false; sessionId = null; invitationUrl = null; clearSessionInvitation(); error = null; viewers = emptyList(); setups = emptyList(); services = emptyList(); subscribed = emptySet(); servicesInitialized = false; screen = "welcome"; setForeground(foreground) }
    // Back from editing the current session returns to it without applying the changes.
    fun back() { if (detailContent != null) closeDetails() else if (busy && screen == "setup") return else if (screen == "setup" && editingCurrentSession) { screen = "session"; restoreFocusToken++; refresh() } else if (screen == "setup") home() else when (screen) { "invitation" -> screen = if (active) "session" else "home"; "pairing" -> screen = "welcome"; else -> screen = if (paired) "home" else "welcome" } }
}
