/*
 * Robolectric end-to-end tests that run MainActivity against a TvServer on real threads, with
 * DeviceVault's origins pointed at it before each test. The helpers build on one another:
 * pairing() presses Connect, paired() opens the pairing link as a phone would, home() saves two
 * services, and session() applies a setup. Each test then checks the screen's texts through
 * Screen, the TvViewModel's state, or what the server recorded. Every Screen a test opens is torn
 * down after it, and the server is stopped.
 */
package app.evnolin.mixflix

import android.content.Intent
import android.content.pm.PackageInfo
import app.evnolin.mixflix.data.DeviceVault
import app.evnolin.mixflix.ui.objects
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.TvServer

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val server = TvServer()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every Screen a test builds, so stop() can pause, stop and destroy each activity, including
     * the one a restart test opens second.
     */
    private val opened = mutableListOf<Screen>()

    @Before
    fun start() {
        server.start()
        // This must run before any Screen is built, so the app's first read of the vault already
        // finds the test server's origin.
        DeviceVault(app).apply { server = this@AppTest.server.origin; website = this@AppTest.server.origin }
    }

    @After
    fun stop() {
        opened.forEach { it.controller.pause().stop().destroy() }
        server.stop()
    }

    /**
     * Use this rather than Screen() directly, so the activity is recorded for teardown.
     */
    private fun screen() = Screen().also(opened::add)

    /** Presses Connect and waits for the pairing screen. */
    private fun pairing() = screen().apply { click("Connect"); until { model.screen == "pairing" } }

    /** Pairs as a phone would, by opening the pairing link, and lets the poll move on. */
    private fun paired() = pairing().apply { URL(model.invitationUrl).readText(); idle(5000); until { model.screen == "settings" } }

    /**
     * These two names are the services the server offers, and
     * savedServicesReachTheServerAndHomeFollows expects exactly their ids.
     */
    private fun home() = paired().apply { click("Filmhouse"); click("North Stream"); click("Save"); until { model.screen == "home" } }

    /** Starts a session with the given choices on the setup screen. */
    private fun session(vararg choices: String) = home().apply {
        click("Start"); choices.forEach(::click); click("Apply")
        // Waits for the recommendations to arrive, not just for the screen to change, because the
        // session screen shows up before they load.
        until { model.screen == "session" && model.recommendations.isNotEmpty() && !model.busy }
    }

    /**
     * Fails unless exactly one device is registered, so each test must pair at most once.
     */
    private val device get() = server.devices.values.single()

    @Test
    fun welcomeScreenOffersConnect() {
        val screen = screen()
        screen.find("Welcome to MixFlix")
        screen.find("Connect", clickable = true)
    }

    @Test
    fun connectShowsThePairingCodeAndMovesOnOnceApproved() {
        val screen = pairing()
        screen.find(screen.model.pairingCode)
        screen.find(screen.model.invitationUrl!!)
        // Only the minute digit is checked, so any remaining time from 9:00 to 9:59 passes.
        screen.find("Valid for 9:")
        URL(screen.model.invitationUrl).readText()
        screen.idle(5000)
        screen.find("Streaming services")
        assertEquals("settings", screen.model.screen)
    }

    @Test
    fun pollingKeepsThePairingScreenWithoutErrorUntilApproved() {
        val screen = pairing()
        // Two polls, each waited out until the model is no longer busy, without the phone
        // approving: the model must keep waiting rather than report an error.
        repeat(2) { screen.idle(5000); screen.until { !screen.model.busy } }
        assertEquals("pairing", screen.model.screen)
        assertNull(screen.model.error)
    }

    @Test
    fun aDroppedConnectionShowsTheAuthError() {
        val screen = paired()
        // The server forgetting the device makes the next authenticated poll fail, which the model
        // reports as the "unauthorized" state.
        server.devices.clear()
        screen.idle(5000)
        screen.find("no longer connected")
        assertEquals("unauthorized", screen.model.connectionState)
    }

    @Test
    fun pollingStopsWhileTheActivityIsPaused() {
        val screen = home()
        screen.controller.pause()
        server.devices.clear()
        // Twelve seconds of paused looper time would cover several polls; the state staying
        // "online" shows that none ran. Resuming has to bring the unauthorized state back.
        screen.idle(12_000)
        assertEquals("online", screen.model.connectionState)
        screen.controller.resume()
        screen.until { screen.model.connectionState == "unauthorized" }
    }

    @Test
    fun savedServicesReachTheServerAndHomeFollows() {
        val screen = home()
        screen.find("Watch together")
        assertEquals(setOf("filmhouse", "northstream"), device.subscribed)
        assertTrue(device.initialized)
    }

    @Test
    fun installedAppsPrefillTheServices() {
        // A matching installed package makes Filmhouse appear already ticked; saving without
        // touching it stores that one service alone.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.filmhouse.mobile" })
        val screen = paired()
        screen.find("✓ Filmhouse")
        screen.click("Save")
        screen.until { device.subscribed == setOf("filmhouse") }
    }

    @Test
    fun forgetRemovesTheConnectionAndReturnsToWelcome() {
        val screen = home()
        screen.click("Settings")
        screen.click("Forget this device")
        screen.find("Forget this device and disconnect it?")
        screen.click("Forget this device")
        screen.find("Welcome to MixFlix")
        assertTrue(server.devices.isEmpty())
    }

    @Test
    fun anInvitationShowsItsCodeAndBackLeavesIt() {
        val screen = home()
        screen.click("Invite a device")
        screen.find("Valid for 9:")
        screen.find(screen.model.invitationUrl!!)
        // Goes through the system back dispatcher, which reaches model.back() through the app's
        // BackHandler.
        screen.controller.get().onBackPressedDispatcher.onBackPressed()
        screen.find("Watch together")
    }

    @Test
    fun anAppliedSetupReachesTheServerAsASession() {
        val screen = session("Aino", "Ben", "Series", "Drama", "45 min")
        val stored = server.sessions.values.single()
        // Sorted because the order of the ids in the stored array is not fixed.
        assertEquals(listOf("m1", "m2"), stored.getJSONArray("memberIds").let { a -> (0 until a.length()).map(a::getString).sorted() })
        val criteria = stored.getJSONObject("criteria")
        assertEquals("series" to 45, criteria.getString("contentType") to criteria.getInt("maxRuntimeMinutes"))
        // The Drama choice reaches the server as genre id 18.
        assertEquals(18, criteria.getJSONArray("genreIds").getInt(0))
        screen.find("Aino + Ben")
    }

    @Test
    fun adjustUpdatesTheCurrentSession() {
        val screen = session("Aino")
        screen.click("Adjust"); screen.click("Ben"); screen.click("Apply")
        screen.find("Aino + Ben")
        // Adjust changes the existing session in place rather than creating a second one.
        assertEquals(1, server.sessions.size)
    }

    @Test
    fun aRecentSetupResumesIntoTheSetupScreen() {
        val screen = session("Aino", "Series", "Drama")
        screen.model.back()
        screen.click("Aino · Drama")
        listOf("✓ Aino", "✓ Series", "✓ Drama").forEach { screen.find(it) }
    }

    @Test
    fun changingTheTypeDropsARuntimeTheTypeLacks() {
        val screen = home()
        // 150 min is offered for movies; switching to Series drops a limit that series options
        // don't include.
        screen.click("Start"); screen.click("150 min"); screen.click("Series")
        screen.find("✓ Series")
        assertNull(screen.model.criteria.maximumMinutes)
    }

    @Test
    fun aGenreStoredUnderAMovieIdShowsSelectedAndTogglesOff() {
        val screen = home()
        // The genre id 878 comes from the movie list, and the resumed setup must still show it as
        // selected and allow it to be toggled off.
        device.setups.add(JSONObject("""{"memberIds":["m3"],"criteria":{"contentType":"movie","genreIds":[878]},"lastUsedAt":"2026-12-01T00:00:00Z"}"""))
        screen.model.refresh()
        screen.click("Cleo · Science fiction")
        screen.click("✓ Science fiction")
        screen.find("Science fiction", clickable = true)
        assertTrue(screen.model.criteria.genres.isEmpty())
    }

    @Test
    fun recommendationsAreTheServersForTheSession() {
        val screen = session("Cleo", "Either")
        // The expected list is computed by the server itself from the stored criteria and
        // subscriptions, so order and content must match exactly.
        val expected = server.recommendations(server.sessions.values.single().getJSONObject("criteria"), device.subscribed)
        assertEquals(expected.objects().map { it.getString("id") }, screen.model.recommendations.map { it.getString("id") })
        screen.find("Harbour Town")
    }

    @Test
    fun detailsShowTheItemAndPlayItsTrailer() {
        val screen = session("Aino", "Series", "Miniseries only")
        screen.click("Harbour Town")
        screen.find("A small town keeps its secrets for six episodes.")
        screen.click("Watch trailer")
        val intent = shadowOf(screen.controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://videos.example/tv1", intent.action to intent.dataString)
        screen.controller.get().onBackPressedDispatcher.onBackPressed()
        screen.find("Adjust")
        assertNull(screen.model.detailContent)
    }

    @Test
    fun aRestartRestoresTheSessionItsFocusAndPosition() {
        val first = session("Aino", "Either")
        // Records a focus on the fourth item and a list position of index 2 before a second
        // activity reads them back from the vault.
        first.model.showDetails(first.model.recommendations[3]); first.model.closeDetails(); first.model.rememberList(2, 0)
        val restarted = screen()
        restarted.click("Continue")
        restarted.find(first.model.recommendations[3].getJSONObject("names").getString("en"))
        assertEquals(first.model.recommendations.map { it.toString() }, restarted.model.recommendations.map { it.toString() })
        assertEquals(first.model.focusedContentId to 2, restarted.model.focusedContentId to restarted.model.listIndex)
    }

    @Test
    fun aSessionTheServerNoLongerKnowsReturnsHome() {
        val screen = session("Aino")
        // With its session gone from the server, the next poll must send the app home and clear
        // its active flag.
        server.sessions.clear()
        screen.idle(5000)
        screen.until { screen.model.screen == "home" && !screen.model.active }
    }

    @Test
    fun aFailedSessionQrShowsTheErrorAndRefreshesLater() {
        val screen = session("Aino")
        val before = screen.model.sessionInvitationUrl!!
        screen.find(before)
        // While the server is down the refresh fails and shows its error with a New QR button;
        // after a restart a refresh must clear the error and produce a new link.
        server.stop()
        screen.model.refreshSessionInvitation()
        screen.until { screen.model.sessionInvitationError != null }
        screen.find("New QR", clickable = true)
        server.start()
        screen.model.refreshSessionInvitation()
        screen.until { screen.model.sessionInvitationError == null && screen.model.sessionInvitationUrl != before }
        screen.find(screen.model.sessionInvitationUrl!!)
    }
}
