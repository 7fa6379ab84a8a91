/*
 * Searches NetEase for songs and finds a playable audio URL for one track. `search` asks for twice
 * the requested count, moves paid tracks to the end and keeps `limit` of them. It then fetches all
 * covers in one batched request and builds `Song` objects with ids prefixed "ne:". `audio` walks
 * redirects step by step until a response serves audio.
 */
package app.sound.core

import java.io.IOException

internal object NetEase {
    val headers = mapOf("User-Agent" to "Mozilla/5.0", "Referer" to "https://music.163.com")

    fun search(q: String, limit: Int): List<Song> {
        // Asking for limit * 2 leaves room for free tracks to fill the result once paid ones sink
        // to the end; for example, limit 5 requests 10 songs.
        val json = Http.json(
            url("https://music.163.com/api/search/get", "s" to q, "type" to 1, "limit" to limit * 2),
            headers,
        )
        // Paid tracks (fee == 1) are moved to the end
        val items = json.obj("result").optJSONArray("songs").maps()
            .sortedBy { it.optInt("fee") == 1 }
            .take(limit)
        if (items.isEmpty()) return emptyList()

        // Cover URLs come from a second request; without them the songs are still returned
        val covers = runCatching {
            // The ids are sent as one bracketed list, such as [1,2].
            val ids = "[" + items.joinToString(",") { it.optLong("id").toString() } + "]"
            val detail = Http.json(
                url("https://music.163.com/api/song/detail", "ids" to ids),
                headers,
            )
            detail.optJSONArray("songs").maps().associate { it.optLong("id") to it.obj("album").str("picUrl") }
        }.getOrDefault(emptyMap())

        return items.map {
            val cover = covers[it.optLong("id")].orEmpty().secure()
            // Duration is divided by 1000, so 215000 becomes 215. An empty cover stays empty
            // instead of getting the size parameter.
            Song(
                "ne:${it.optLong("id")}",
                it.str("name"),
                it.optJSONArray("artists").maps().joinToString(", ") { artist -> artist.str("name") },
                it.obj("album").str("name"),
                (it.optLong("duration") / 1000).toInt(),
                cover.ifEmpty { null }?.let { picture -> "$picture?param=500y500" }.orEmpty(),
            )
        }
    }

    // Follows up to four redirects by hand and accepts the URL only if it serves audio
    @Throws(IOException::class)
    fun audio(raw: String): String {
        var current = "https://music.163.com/song/media/outer/url?id=$raw.mp3"
        // A copy of the shared client with redirects turned off lets each Location be checked by
        // hand.
        val probe = Http.client.newBuilder().followRedirects(false).followSslRedirects(false).build()
        repeat(4) {
            probe.newCall(Http.request(current, mapOf("User-Agent" to "Mozilla/5.0", "Range" to "bytes=0-1"))).execute().use { response ->
                if (response.isRedirect) {
                    current = response.request.url.resolve(response.header("Location").orEmpty())?.toString().orEmpty().secure()
                    return@repeat
                }

                // A failed status or a non-audio content type ends the search with an error.
                if (!response.isSuccessful || response.header("Content-Type")?.startsWith("audio/") != true) {
                    throw IllegalStateException("На NetEase эта песня платная")
                }

                return current
            }
        }

        throw IllegalStateException("На NetEase эта песня платная")
    }
}
