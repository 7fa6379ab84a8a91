/*
 * Turns a track id of the form "source:value" into a downloadable audio link, keeps it cached per
 * id until it expires, and saves the audio to a file. resolve takes a per-id lock and returns a
 * live cached Stream. Otherwise it calls direct for the id's own source, and falls back to
 * substitute, which searches YouTube and SoundCloud for a matching track. save writes into a
 * per-thread temporary file, either from listed pieces or by ranged requests, then renames it over
 * the target. download retries once after any save failure, dropping the cached link and resolving
 * again with other set.
 */
package app.sound.core

import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap

object Streams {
    // По настройке: предпочесть поток в webm
    @Volatile var webm = false

    /**
     * until is an epoch-millisecond deadline after which resolve stops reusing the cached link; a
     * non-empty pieces list makes save fetch those URLs instead of byte ranges; from holds the id
     * that was actually resolved, which may be a substitute's.
     */
    class Stream(val url: String, val agent: String, val pieces: List<String>, val mpeg: Boolean, val webm: Boolean, val from: String, val until: Long)
    /**
     * Carries a usable low-bitrate stream, so resolve can try substitutes first and still fall
     * back to it.
     */
    private class Thin(val stream: Stream) : IOException("У этой загрузки плохой звук")

    private val known = ConcurrentHashMap<String, Stream>()
    /**
     * One monitor per id, never removed, so concurrent resolves of the same id run one at a time
     * while different ids proceed in parallel.
     */
    private val locks = ConcurrentHashMap<String, Any>()

    private fun direct(id: String): Stream {
        /**
         * An id without ':' yields a one-element list and the destructuring throws, which resolve
         * records as the failure.
         */
        val (source, value) = id.split(':', limit = 2)
        val now = System.currentTimeMillis()
        return when (source) {
            "yt" -> {
                val audio = YouTube.audio(value, webm)
                // Битрейт ниже порога: отдаём поток вместе с ошибкой, чтобы сначала поискать замену
                if (audio.kbps in 1..79)
                    throw Thin(Stream(audio.url, audio.agent, emptyList(), false, audio.webm, id, now + 3600_000))
                // Срок берём из параметра expire= ссылки, но не дольше трёх часов
                val expire = Regex("[?&]expire=(\\d+)").find(audio.url)?.groupValues?.get(1)?.toLong()?.times(1000)
                Stream(audio.url, audio.agent, emptyList(), false, audio.webm, id, minOf(expire?.minus(600_000) ?: (now + 3600_000), now + 10_800_000))
            }
            "sc" -> {
                val audio = SoundCloud.audio(value)
                Stream(audio.url, BROWSER, audio.pieces, audio.mpeg, false, id, now + 600_000)
            }
            "ne" -> Stream(NetEase.audio(value), BROWSER, emptyList(), true, false, id, now + 600_000)
            else -> error("Этот источник больше не поддерживается")
        }
    }

    // Трек недоступен там, откуда он пришёл, — ищем замену на YouTube и SoundCloud
    private fun substitute(id: String, title: String, artist: String, duration: Int): Stream? {
        // Without a title there is nothing to search for.
        if (title.isEmpty()) return null
        val person = Match.firstArtist(artist)
        val query = (person + " " + Match.cleanTitle(title).ifEmpty { title }).trim()
        // The lambdas run lazily in order: the single best YouTube match, then SoundCloud hits
        // under the true filter, then under the false one; each swallows search errors so one
        // failing service does not stop the rest.
        val sources: List<() -> List<Song>> = listOf(
            { runCatching { Match.best(YouTube.search(query, 8), title, artist, duration)?.let { listOf(it) } ?: emptyList() }.getOrDefault(emptyList()) },
            { runCatching { SoundCloud.search(query, 8).filter { Match.standsIn(it, title, artist, duration, true) } }.getOrDefault(emptyList()) },
            { runCatching { SoundCloud.search(query, 8).filter { Match.standsIn(it, title, artist, duration, false) } }.getOrDefault(emptyList()) },
        )
        val tried = HashSet<String>()
        var attempts = 0
        for (search in sources) for (hit in search()) {
            // Skips the original id and hits already seen, since both SoundCloud passes can return
            // the same tracks; after three direct attempts every further hit is skipped.
            if (hit.id == id || !tried.add(hit.id) || attempts >= 3) continue
            attempts++
            try { return direct(hit.id) } catch (_: Exception) {}
        }
        return null
    }

    // Ссылка из кеша, пока она жива, либо свежая.
    // other — не брать кеш и сначала искать замену
    @Throws(IOException::class)
    fun resolve(id: String, title: String, artist: String, duration: Int, other: Boolean = false): Stream
            = synchronized(locks.getOrPut(id) { Any() }) {
        known[id]?.takeIf { !other && System.currentTimeMillis() < it.until } ?: run {
            var thin: Stream? = null
            var miss: Exception? = null
            if (!other)
                // A normal result is cached and returned at once; a thin stream is kept as a last
                // resort; any other error is kept for the message.
                try { return@run direct(id).also { known[id] = it } } catch (t: Thin) { thin = t.stream } catch (e: Exception) { miss = e }
            // Fallback order is substitute, then the thin stream, then, only when other is set,
            // the original source again; there runCatching also swallows Thin, giving null.
            val cured = substitute(id, title, artist, duration) ?: thin ?: if (other) runCatching { direct(id) }.getOrNull() else null
            (cured ?: throw IOException(explain(miss))).also { known[id] = it }
        }
    }

    fun forget(id: String) { known.remove(id) }

    // Понятная пользователю причина сбоя
    fun explain(e: Exception?): String {
        val message = e?.message.orEmpty()
        return when {
            // Network errors win over the message text; a null error gives an empty message and so
            // the generic text.
            e is UnknownHostException
                    || e is SocketTimeoutException
                    || e is ConnectException
                -> "Нет связи с интернетом"
            message.contains("Sign in") || message.contains("bot") || message.contains("робот")
                -> "YouTube просит подтвердить, что вы не робот. Смените сеть или выключите VPN"
            message.any { it in 'а'..'я' } -> message // наши собственные понятные сообщения
            else -> "Трек больше недоступен"
        }
    }

    // Пишет звук в файл через временный .part
    @Throws(IOException::class)
    fun save(stream: Stream, dest: File) {
        // Свой временный файл на поток, чтобы параллельные загрузки не писали в один `.part`
        val part = File(dest.path + ".part" + Thread.currentThread().id)
        // finally always removes the temporary file, so a failed download leaves no partial data
        // behind.
        try {
            part.outputStream().use { out ->
                if (stream.pieces.isNotEmpty()) {
                    // Куски качаем параллельно группами по 8 и пишем по порядку
                    for (group in stream.pieces.chunked(8)) {
                        // invokeAll waits for the whole group and returns futures in task order,
                        // so pieces are written in sequence; a failed piece rethrows from get and
                        // aborts the save.
                        val done = Http.pool.invokeAll(group.map { Callable { Http.bytes(it) } })
                        for (piece in done) out.write(piece.get())
                    }
                } else {
                    // Качаем диапазонами по 2 МиБ, пока не получим весь файл
                    var total = -1L
                    var next = 0L
                    while (total < 0 || next < total) {
                        Http.client.newCall(Http.request(stream.url,
                            mapOf("User-Agent" to stream.agent, "Range" to "bytes=$next-${next + 2097151}"))).execute().use { r ->
                            if (!r.isSuccessful) throw Http.Status(r.code)
                            val body = r.body ?: throw IOException("Пустой ответ")
                            val got = body.byteStream().copyTo(out)
                            // A 200 means Range was ignored and the whole body was copied, so the
                            // loop ends.
                            if (r.code == 200) total = got   // сервер отдал файл целиком
                            else {
                                // For a 5,000,000-byte file, ranges 0–2097151 and 2097152–4194303
                                // are followed by a short third part of 805,696 bytes, after which
                                // next reaches total; an empty part would loop forever, so it is
                                // an error.
                                total = r.header("Content-Range")?.substringAfter('/')?.toLongOrNull()
                                    ?: throw IOException("Не понял ответ источника")
                                if (got == 0L) throw IOException("Загрузка оборвалась")
                            }
                            next += got
                        }
                    }
                }
            }
            // Anything under 50,000 bytes is treated as no audio.
            if (part.length() < 50_000) throw IOException("Источник не отдал звук")
            if (!part.renameTo(dest)) throw IOException("Не удалось сохранить файл")
        } finally { part.delete() }
    }

    // Скачивает трек; при сбое забывает ссылку и пробует ещё раз, начиная с замены
    @Throws(IOException::class)
    fun download(id: String, title: String, artist: String, duration: Int, dest: File, other: Boolean = false): Stream {
        val obtained = resolve(id, title, artist, duration, other = other)
        return try { save(obtained, dest); obtained }
        catch (e: Exception) {
            forget(id)
            // The retry skips the cache and starts with substitutes; a failure from this second
            // save propagates to the caller.
            val retried = resolve(id, title, artist, duration, true)
            save(retried, dest); retried
        }
    }
}
