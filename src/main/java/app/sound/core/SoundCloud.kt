/*
 * Reads SoundCloud's public api-v2: track search, recommendations, a set's tracks and a track's
 * audio. The client id is taken once per process from the site's scripts. Tracks become Song
 * values with ids "sc:<id>"; audio picks a progressive stream, else the HLS segments in order.
 */
package app.sound.core

import org.json.JSONArray
import org.json.JSONObject

internal object SoundCloud {
    @Volatile private var key: String? = null

    // client_id берём из скриптов главной страницы, начиная с последнего
    private fun clientId(): String = key ?: run {
        val scripts = Regex("<script crossorigin src=\"([^\"]+)\"").findAll(Http.text("https://soundcloud.com/"))
            .map { it.groupValues[1] }.toList().asReversed()
        scripts.firstNotNullOfOrNull { Regex("client_id:\"(\\w+)\"").find(Http.text(it))?.groupValues?.get(1) }
            ?.also { key = it } ?: throw IllegalStateException("SoundCloud не отвечает")
    }

    private fun api(path: String, vararg params: Pair<String, Any?>): String =
        Http.text(url("https://api-v2.soundcloud.com$path", *params, "client_id" to clientId()))

    fun search(q: String, limit: Int): List<Song> =
        JSONObject(api("/search/tracks", "q" to q, "limit" to limit)).optJSONArray("collection").maps().map(::song)

    fun related(trackId: String): List<Song> =
        JSONObject(api("/tracks/$trackId/related", "limit" to 20)).optJSONArray("collection").maps().map(::song)

    fun playlist(link: String, limit: Int): Pair<String, List<Song>> {
        val set = JSONObject(api("/resolve", "url" to link))
        val tracks = set.optJSONArray("tracks").maps().take(limit)
        // Треки без названия приходят одним id — дочитываем их пачками по 50
        val full = tracks.filter { it.str("title").isEmpty() }.map { it.optLong("id") }.chunked(50)
            .flatMap { ids -> JSONArray(api("/tracks", "ids" to ids.joinToString(","))).maps() }
            .associateBy { it.optLong("id") }
        return set.str("title") to tracks.mapNotNull { (if (it.str("title").isEmpty()) full[it.optLong("id")] else it)?.let(::song) }
    }

    class Audio(val url: String, val pieces: List<String>, val mpeg: Boolean)

    // Сначала цельный файл, иначе HLS по кускам
    fun audio(value: String): Audio {
        val track = JSONObject(api("/tracks/$value"))
        val all = track.obj("media").optJSONArray("transcodings").maps()
        val pick = all.firstOrNull { it.obj("format").str("protocol") == "progressive" }
            ?: all.firstOrNull { it.obj("format").str("protocol") == "hls" }
        if (pick == null || track.str("policy") == "BLOCK") throw IllegalStateException("На SoundCloud этот трек недоступен")
        val stream = JSONObject(Http.text(url(pick.str("url"), "client_id" to clientId()))).str("url")
        val pieces = if (pick.obj("format").str("protocol") != "hls") emptyList()
            else Http.text(stream).lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        return Audio(stream, pieces, pick.obj("format").str("mime_type").startsWith("audio/mpeg"))
    }

    // Артист из метаданных издателя, иначе автор загрузки; обложка 500x500
    private fun song(t: JSONObject) = Song(
        "sc:${t.optLong("id")}",
        t.str("title"),
        t.obj("publisher_metadata").str("artist").ifEmpty { t.obj("user").str("username") },
        "",
        (t.optLong("duration") / 1000).toInt(),
        t.str("artwork_url").ifEmpty { t.obj("user").str("avatar_url") }.replace("-large", "-t500x500").secure(),
    )
}
