/*
 * Models a saved viewing configuration with a content key and an expiry rule. localKey joins
 * sorted ids and criteria fields with pipes and hashes the result, while isVisible compares a
 * millisecond timestamp with lastUsed when visitors are present.
 */
package app.evnolin.mixflix.domain

import java.security.MessageDigest

data class ViewingSetup(
    val viewerIds: Set<String>,
    val criteria: Criteria,
    val lastUsed: Long,
    val visitorIds: Set<String> = emptySet(),
) {
    /** SHA-256 hex digest of the viewers, visitors and criteria, independent of set ordering. */
    fun localKey(): String {
        // miniseriesOnly counts only for SERIES, so a movie setup hashes the same with or without
        // it, and sorting makes the id sets {b,a} and {a,b} both yield "a,b".
        val canonical = listOf(
            viewerIds.sorted().joinToString(","),
            visitorIds.sorted().joinToString(","),
            criteria.type.name,
            (criteria.type == ContentType.SERIES && criteria.miniseriesOnly).toString(),
            criteria.endedSeriesOnly.toString(),
            criteria.genres.sorted().joinToString(","),
            criteria.maximumMinutes.toString(),
            criteria.maximumAge.toString(),
            criteria.fromYear.toString(),
            criteria.toYear.toString(),
        ).joinToString("|")
        // Each digest byte becomes two lowercase hex digits, so the 32-byte hash gives a
        // 64-character key.
        return MessageDigest.getInstance("SHA-256")
            .digest(canonical.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /** Setups with visitors stay visible only for 48 hours after their last use. */
    fun isVisible(now: Long): Boolean =
        visitorIds.isEmpty() || now - lastUsed < 48L * 60 * 60 * 1000
}
