package app.evnolin.mixflix

import app.evnolin.mixflix.data.DeviceVault
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.TvServer

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val server = TvServer()
    private val vault get() = DeviceVault(RuntimeEnvironment.getApplication())

    @Before
    fun start() {
        server.start()
        vault.server = server.origin
        vault.website = server.origin
    }

    @After
    fun stop() {
        opened.forEach { it.controller.pause().stop().destroy() }
        server.stop()
    }

    private val opened = mutableListOf<Screen>()
    private fun screen() = Screen().also(opened::add)

    /** Presses Connect and waits for the pairing screen. */
    private fun pairing() = screen().apply { click("Connect"); until { model.screen == "pairing" } }

    /** Pairs as a phone would, by opening the pairing link, and lets the poll move on. */
    private fun paired() = pairing().apply { URL(model.invitationUrl).readText(); idle(5000); until { model.screen != "pairing" } }

    @Test
    fun welcomeScreenOffersConnect() {
        val screen = screen()
                screen.find("Welcome to MixFlix")
        screen.find("Connect")
    }

    @Test
    fun connectShowsThePairingCodeAndMovesOnOnceApproved() {
        val screen = pairing()
        screen.find(screen.model.pairingCode)
        screen.find(screen.model.invitationUrl!!)
        screen.find("Valid for 9:")
        URL(screen.model.invitationUrl).readText()
        screen.idle(5000)
        screen.find("Streaming services")
        assertEquals("settings", screen.model.screen)
    }

    @Test
    fun pollingKeepsThePairingScreenWithoutErrorUntilApproved() {
        val screen = pairing()
        repeat(2) { screen.idle(5000); screen.until { !screen.model.busy } }
        assertEquals("pairing", screen.model.screen)
        assertNull(screen.model.error)
    }

    @Test
    fun aDroppedConnectionShowsTheAuthError() {
        val screen = paired()
        server.devices.clear()
        screen.idle(5000)
        screen.find("no longer connected", scroll = false)
        assertEquals("unauthorized", screen.model.connectionState)
    }
}
