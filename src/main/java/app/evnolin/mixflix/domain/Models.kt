/*
 * Provides the runtime limits each content type allows and the release periods to pick a year
 * range from, and keeps viewing setups unique and ordered. forConfiguration checks maximumMinutes
 * against durationOptions for the current type.
 */
package app.evnolin.mixflix.domain

/**
 * For example, SERIES with a 90-minute limit is not in this list, so forConfiguration clears the
 * limit to null.
 */
fun ContentType.durationOptions(): List<Int?> = when (this) {
    ContentType.SERIES -> listOf(null, 30, 45)
    ContentType.MOVIE, ContentType.EITHER -> listOf(null, 90, 120, 150)
}

// Drops a runtime limit that the content type doesn't offer.
fun Criteria.forConfiguration(): Criteria =
    copy(maximumMinutes = maximumMinutes?.takeIf { it in type.durationOptions() })

/**
 * Recent spans the current year and the four years before it.
 */
fun releasePeriods(currentYear: Int): List<ReleasePeriod> = listOf(
    ReleasePeriod("unlimited", null, null),
    ReleasePeriod("recent", currentYear - 4, currentYear),
    ReleasePeriod("2020s", 2020, 2029),
    ReleasePeriod("2010s", 2010, 2019),
    ReleasePeriod("2000s", 2000, 2009),
    ReleasePeriod("1990s", 1990, 1999),
    ReleasePeriod("1980s", 1980, 1989),
    ReleasePeriod("older", null, 1979),
)

/**
 * Any setup with the same localKey is replaced by next, and the list is ordered newest lastUsed
 * first.
 */
fun upsertSetup(existing: List<ViewingSetup>, next: ViewingSetup): List<ViewingSetup> =
    existing.filterNot { it.localKey() == next.localKey() }.plus(next).sortedByDescending { it.lastUsed }
