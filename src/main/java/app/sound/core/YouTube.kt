/*
 * Searches YouTube for songs and resolves a video's direct audio stream through NewPipe. Both
 * entry points first call start, which initializes NewPipe once per process. search maps result
 * items to Song values, and audio fetches the watch page and ranks its audio streams by bitrate
 * and container.
 */
package app.sound.core

import java.io.IOException
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem

// Поиск треков и прямые ссылки на звук из YouTube через NewPipe
object YouTube {

    /**
     * Volatile so the unlocked check in start sees a write made under the lock by another thread.
     */
    @Volatile
    private var started = false

    /**
     * Items whose URL lacks an eleven-character ID after v= or youtu.be/ are dropped.
     */
    private val videoId = Regex("(?:v=|youtu\\.be/)([A-Za-z0-9_-]{11})")

    // Один раз на процесс настраиваем движок
    fun start() {
        if (started) return
        synchronized(this) {
            // Rechecked under the lock because two threads can pass the first check together.
            if (started) return@synchronized
            NewPipe.init(Http, Localization("ru", "RU"), ContentCountry("US"))
            started = true
        }
    }

    // Ищем музыку: сначала раздел музыки, при пустоте обычным поиском
    fun search(q: String, limit: Int): List<Song> {
        start()
        // Only the music query is guarded: its failure or empty result falls back to videos, whose
        // exceptions reach the caller.
        return runCatching { query(q, "music_songs", limit) }
            .getOrDefault(emptyList())
            .ifEmpty { query(q, "videos", limit) }
    }

    private fun query(q: String, filter: String, limit: Int): List<Song> {
        val service = ServiceList.YouTube
        val handler = service.searchQHFactory.fromQuery(q, listOf(filter), "")
        val info = SearchInfo.getInfo(service, handler)
        return info.relatedItems
            .filterIsInstance<StreamInfoItem>()
            .mapNotNull { item ->
                val id = videoId.find(item.url)?.groupValues?.get(1) ?: return@mapNotNull null
                // A negative duration becomes 0 and the item is kept; 31 seconds is dropped, 32 is
                // kept.
                val sec = item.duration.toInt().coerceAtLeast(0)
                // Ролики длиной от 1 до 31 секунды пропускаем
                if (sec in 1..31) return@mapNotNull null
                // Takes the tallest thumbnail and rewrites a trailing size suffix, so
                // =w120-h120-l90-rj becomes =w544-h544.
                val art = item.thumbnails.maxByOrNull { it.height }?.url.orEmpty()
                    .replace(Regex("=w\\d+-h\\d+[^&]*\$"), "=w544-h544")
                val channel = item.uploaderName.orEmpty().removeSuffix(" - Topic")
                val raw = item.name.orEmpty()
                // Из карточки музыки артист даётся отдельным полем, не клеим в название
                val (title, artist) = if (filter == "music_songs") {
                    Pair(raw, channel)
                } else {
                    split(raw, channel)
                }
                Song("yt:$id", title, artist, "", sec, art.secure())
            }
            .take(limit)
    }

    // Название ролика «Артист - Трек» делим на трек и артиста, иначе артист — канал
    private fun split(title: String, channel: String): Pair<String, String> {
        val parts = title.split(" - ", limit = 2)
        return if (parts.size == 2) Pair(parts[1].trim(), parts[0].trim()) else Pair(title, channel)
    }

    class Audio(val url: String, val agent: String, val kbps: Int, val webm: Boolean)

    /**
     * Chosen by the client marker in the stream URL, with a desktop browser string otherwise.
     */
    private fun agentFor(url: String) = when {
        "c=IOS" in url -> "com.google.ios.youtube/20.10.4 (iPhone16,2; U; CPU iOS 18_3_2 like Mac OS X;)"
        "c=ANDROID" in url -> "com.google.android.youtube/20.10.38 (Linux; U; Android 11) gzip"
        else -> BROWSER
    }

    // Прямая ссылка на аудиопоток, выбираем по качеству
    @Throws(IOException::class, ExtractionException::class)
    fun audio(raw: String, webmToo: Boolean): Audio {
        start()
        val stream = ServiceList.YouTube.getStreamExtractor("https://www.youtube.com/watch?v=$raw").also { it.fetchPage() }
        val all = stream.audioStreams
            .filter { it.isUrl && it.format != null }
            .map { Audio(it.content, agentFor(it.content), it.averageBitrate, it.format!!.suffix != "m4a") }
        val usable = all.filter { webmToo || !it.webm }
        // Достойное качество это 96 kbps и выше
        val minKbps = 96
        val good = usable.filter { it.kbps >= minKbps }
        // Среди достойных сначала ищем не webm, затем любой, затем лучший из всех
        return good.filter { !it.webm }.maxByOrNull { it.kbps }
            ?: good.maxByOrNull { it.kbps }
            ?: usable.maxByOrNull { it.kbps }
            ?: throw IllegalStateException("Не нашёл звук у этого видео")
    }
}
