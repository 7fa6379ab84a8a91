/*
 * Holds shared helpers for building encoded query URLs and reading org.json values with defaults
 * instead of nulls.
 */
@file:JvmName("HttpKt")

package app.sound.core

import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

const val BROWSER = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0"

/**
 * URLEncoder uses form encoding, where a space becomes '+'; the replace turns "a b" into "a%20b",
 * while a literal plus is already %2B.
 */
fun enc(s: String): String =
    URLEncoder.encode(s, "UTF-8").replace("+", "%20")

/**
 * Null-valued params are dropped; if none remain the result ends in a bare '?'.
 */
fun url(base: String, vararg params: Pair<String, Any?>): String {
    val query = params.filter { it.second != null }
        .joinToString("&") { "${it.first}=${enc(it.second.toString())}" }
    return "$base?$query"
}

fun JSONArray?.maps(): List<JSONObject> {
    if (this == null) return emptyList()
    val out = ArrayList<JSONObject>()
    for (i in 0 until length()) optJSONObject(i)?.let { out.add(it) }
    return out
}

/**
 * Absent keys and JSON null both give an empty string.
 */
fun JSONObject.str(key: String): String =
    if (isNull(key)) "" else optString(key)

fun JSONObject.obj(key: String): JSONObject =
    optJSONObject(key) ?: JSONObject()

// Plain forms for callers that pass the receiver as the first argument
@JvmName("mapsOf") fun maps(a: JSONArray?) = a.maps()
@JvmName("strOf") fun str(o: JSONObject, k: String) = o.str(k)
@JvmName("objOf") fun obj(o: JSONObject, k: String) = o.obj(k)

fun String.secure(): String =
    if (startsWith("http://")) "https://" + substring(7) else this
