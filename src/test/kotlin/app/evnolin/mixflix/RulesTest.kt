/*
 * Plain JVM tests of the app's rules, with no Android runtime. They cover origin validation, the
 * JSON form of Criteria, the language fallback in localized, how forConfiguration and
 * releasePeriods depend on the type and year, and how setups are keyed, merged and hidden over
 * time.
 */
package app.evnolin.mixflix

import app.evnolin.mixflix.data.TvGateway
import app.evnolin.mixflix.data.criteria
import app.evnolin.mixflix.data.localized
import app.evnolin.mixflix.data.toJson
import app.evnolin.mixflix.domain.ContentType
import app.evnolin.mixflix.domain.Criteria
import app.evnolin.mixflix.domain.ViewingSetup
import app.evnolin.mixflix.domain.forConfiguration
import app.evnolin.mixflix.domain.releasePeriods
import app.evnolin.mixflix.domain.upsertSetup
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun validOriginTakesOnlyABareHttpsOrigin() {
        // Surrounding spaces and a trailing slash are removed, and the port is kept.
        assertEquals("https://tv.example:8443", TvGateway.validOrigin(" https://tv.example:8443/ "))
        // Plain http, a path, user info in the authority and a query are each rejected with
        // IllegalArgumentException.
        listOf("http://tv.example", "https://tv.example/api", "https://me:pw@tv.example", "https://tv.example?x=1")
            .forEach { assertThrows(IllegalArgumentException::class.java) { TvGateway.validOrigin(it) } }
    }

    @Test
    fun criteriaSurviveTheJsonRoundTrip() {
        val series = Criteria(ContentType.SERIES, miniseriesOnly = true, endedSeriesOnly = true, genres = setOf("18", "10765"), maximumMinutes = 45, fromYear = 2020)
        assertEquals(series, series.toJson().criteria())
        val json = Criteria().toJson()
        assertEquals("movie", json.getString("contentType"))
        // Default criteria write maxAge as an explicit null and leave endedSeriesOnly out
        // entirely, and the round trip still restores Criteria().
        assertTrue(json.isNull("maxAge") && !json.has("endedSeriesOnly"))
        assertEquals(Criteria(), JSONObject(json.toString()).criteria())
    }

    @Test
    fun localizedFallsBackToEnglishThenTheFirstLanguage() {
        val names = JSONObject("""{"a":{"en":"Drama","fi":"Draama"},"b":{"sv":"Drama på svenska"}}""")
        assertEquals("Draama", names.localized("a", "fi"))
        assertEquals("Drama", names.localized("a", "de"))
        assertEquals("Drama på svenska", names.localized("b", "de"))
        assertEquals("", names.localized("missing", "en"))
    }

    @Test
    fun runtimeLimitsAndReleasePeriodsFollowTheType() {
        // 90 minutes is not a series option, so forConfiguration clears it to null; 45 minutes is
        // a series option and is kept.
        assertEquals(null, Criteria(ContentType.SERIES, maximumMinutes = 90).forConfiguration().maximumMinutes)
        assertEquals(45, Criteria(ContentType.SERIES, maximumMinutes = 45).forConfiguration().maximumMinutes)
        val recent = releasePeriods(2026).single { it.key == "recent" }
        // With the year 2026, "recent" runs from 2022 to 2026 inclusive.
        assertEquals(2022 to 2026, recent.fromYear to recent.toYear)
    }

    @Test
    fun setupsAreKeyedRegardlessOfOrderAndKeptNewestFirst() {
        val movie = Criteria(miniseriesOnly = true)
        val old = ViewingSetup(setOf("b", "a"), movie, lastUsed = 1)
        val same = ViewingSetup(setOf("a", "b"), Criteria(), lastUsed = 5)
        // The key ignores the order of viewer ids and lastUsed, and for movies it also ignores
        // miniseriesOnly; with SERIES the same flag changes the key.
        assertEquals(old.localKey(), same.localKey())
        assertNotEquals(old.localKey(), old.copy(criteria = Criteria(ContentType.SERIES, miniseriesOnly = true)).localKey())
        val other = ViewingSetup(setOf("c"), movie, lastUsed = 3)
        // Upserting replaces the setup with the same key and puts the newest first.
        assertEquals(listOf(same, other), upsertSetup(listOf(old, other), same))
    }

    @Test
    fun setupsWithVisitorsHideAfterTwoDays() {
        val hour = 60L * 60 * 1000
        val visited = ViewingSetup(setOf("a"), Criteria(), lastUsed = 0, visitorIds = setOf("v"))
        // With visitors, a setup is visible for up to 47 hours and hidden from 48 hours on;
        // without visitors it stays visible at any age.
        assertTrue(visited.isVisible(47 * hour))
        assertFalse(visited.isVisible(48 * hour))
        assertTrue(visited.copy(visitorIds = emptySet()).isVisible(1000 * hour))
    }
}
