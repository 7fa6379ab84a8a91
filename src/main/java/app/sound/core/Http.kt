/*
 * Performs all HTTP traffic through one shared OkHttp client with a fixed browser User-Agent, 10 s
 * connect and 20 s read timeouts, and redirects followed. The helpers text, bytes and json build a
 * GET with request, run it synchronously on the calling thread and turn a non-2xx status into
 * Status; json parses the text result. execute adapts the same client to the extractor's
 * Downloader contract, copying its method, headers and body and mapping a 429 reply to
 * ReCaptchaException. pool is a shared cached thread pool exposed alongside the client. Beside it
 * stand shared helpers for building encoded query URLs and reading org.json values with defaults
 * instead of nulls.
 */
package app.sound.core

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException

object Http : Downloader() {
    val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    val pool: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Caller headers go on after the default User-Agent through header(), which replaces, so a
     * supplied User-Agent overrides BROWSER and each name keeps one value.
     */
    fun request(url: String, headers: Map<String, String> = emptyMap()): Request =
        Request.Builder().url(url)
            .header("User-Agent", BROWSER)
            .apply { headers.forEach { (n, v) -> header(n, v) } }
            .build()

    fun text(url: String, headers: Map<String, String> = emptyMap()): String =
        client.newCall(request(url, headers)).execute().use { r ->
            if (!r.isSuccessful) throw Status(r.code)
            // A missing body yields an empty string instead of null, and use closes the response
            // on both the return and the throw path.
            r.body?.string().orEmpty()
        }

    fun bytes(url: String, headers: Map<String, String> = emptyMap()): ByteArray =
        client.newCall(request(url, headers)).execute().use { r ->
            if (!r.isSuccessful) throw Status(r.code)
            r.body?.bytes() ?: ByteArray(0)
        }

    fun json(url: String, headers: Map<String, String> = emptyMap()): JSONObject =
        JSONObject(text(url, headers))

    override fun execute(request: org.schabi.newpipe.extractor.downloader.Request): org.schabi.newpipe.extractor.downloader.Response {
        val data = request.dataToSend()

        val builder = Request.Builder()
            .url(request.url())
            .header("User-Agent", BROWSER)

        // removeHeader drops any existing value, including the default User-Agent, so the
        // extractor's list for a name fully replaces it, and addHeader keeps every value of a
        // multi-valued header.
        for ((name, values) in request.headers()) {
            builder.removeHeader(name)
            for (v in values) builder.addHeader(name, v)
        }

        val method = request.httpMethod()
        // OkHttp rejects a POST without a body, so an empty one is sent when no data is given; any
        // payload is labelled JSON whatever it holds, and other methods without data send no body.
        val body: RequestBody? = when {
            data != null -> data.toRequestBody("application/json".toMediaTypeOrNull())
            method == "POST" -> ByteArray(0).toRequestBody(null)
            else -> null
        }
        builder.method(method, body)

        // Unlike text and bytes, statuses other than 429 are not thrown here but returned in the
        // Response, and the URL reported is the one reached after redirects.
        client.newCall(builder.build()).execute().use { response ->
            if (response.code == 429) {
                throw ReCaptchaException("YouTube просит подтвердить, что вы не робот", request.url())
            }
            return org.schabi.newpipe.extractor.downloader.Response(
                response.code,
                response.message,
                response.headers.toMultimap(),
                response.body?.string().orEmpty(),
                response.request.url.toString()
            )
        }
    }

    /**
     * Carries the HTTP status of a failed text or bytes call, so callers can branch on code, e.g.
     * 404.
     */
    class Status(val code: Int) : IOException("Источник ответил $code")
}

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

fun String.secure(): String =
    if (startsWith("http://")) "https://" + substring(7) else this
