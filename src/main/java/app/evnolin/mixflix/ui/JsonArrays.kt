/*
 * Maps each JSONArray index to its JSONObject, in order; an empty array gives an empty list.
 */
package app.evnolin.mixflix.ui

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }
