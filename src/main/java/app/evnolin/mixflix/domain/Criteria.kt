/*
 * Search filters that default to movies with no limits; null limits round-trip through JSON as
 * null.
 */
package app.evnolin.mixflix.domain

data class Criteria(
    val type: ContentType = ContentType.MOVIE,
    val miniseriesOnly: Boolean = false,
    val endedSeriesOnly: Boolean = false,
    val genres: Set<String> = emptySet(),
    val maximumMinutes: Int? = null,
    val maximumAge: Int? = null,
    val fromYear: Int? = null,
    val toYear: Int? = null,
)
