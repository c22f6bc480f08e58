/*
 * Converts search criteria to and from JSON and reads string sets, optional integers and localized
 * text out of JSON objects. toJson and criteria mirror each other. The content type is lowercased
 * on write and uppercased on read. Genre ids are integers in JSON and strings in Criteria. Absent
 * limits are written as JSON null, which optionalInt reads back as null. endedSeriesOnly is
 * written only when true, and a missing flag reads as false.
 */
package app.evnolin.mixflix.data

import app.evnolin.mixflix.domain.ContentType
import app.evnolin.mixflix.domain.Criteria
import org.json.JSONArray
import org.json.JSONObject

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
