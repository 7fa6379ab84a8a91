/*
 * Filters JSON array entries down to objects with well-formed ids, and turns an id into a stem by
 * replacing its colon with an underscore.
 */
package app.sound.player

import org.json.JSONArray
import org.json.JSONObject

/** Accepted id: two lowercase letters, ':', then 1-64 of [A-Za-z0-9_-]. */
val ID_PATTERN = Regex("^[a-z]{2}:[A-Za-z0-9_-]{1,64}$")

/** "group:name" -> "group_name". */
fun stem(id: String): String = id.replace(':', '_')

/**
 * A missing id gives a string that fails ID_PATTERN, so objects() skips that entry.
 */
fun JSONObject.id(): String = optString("id")

/** Object entries whose id matches [ID_PATTERN], in array order; other entries are skipped. */
fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }.filter { ID_PATTERN.matches(it.id()) }
