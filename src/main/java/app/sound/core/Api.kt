/*
 * Serves the app's `/api/...` requests by routing a path with a query string to handlers that call
 * search sources, Deezer, MusicBrainz, ListenBrainz Labs and iTunes, and return JSON text.
 * `handles` decides which paths belong here, and `get` parses the query and dispatches. Most
 * handlers go through `cached`, which checks an in-memory map, then a file under `store`, and only
 * then runs the producer. Fan-out work runs on the six-thread `workers` pool, while link warm-up
 * is fire-and-forget on the two-thread `ahead` pool. `match` and `importMatch` are public so
 * imported or recommended tracks can be resolved to a playable `Song`.
 */
package app.sound.core

import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

object Api {
    /**
     * Upper bound on tracks taken from an imported playlist; the SoundCloud fetch receives it
     * directly and the Spotify and Deezer lists are cut to it.
     */
    private const val IMPORT_LIMIT = 150

    // файловый кеш серверных данных
    @Volatile var store: File? = null

    /**
     * Entries ending in a slash are matched as path prefixes and the rest as exact routes, so
     * `/api/artists/` claims every `/api/artists/...` path, including ones `get` then rejects.
     */
    private val own = listOf(
        "/api/search", "/api/related", "/api/artist/tracks", "/api/artists/",
        "/api/releases", "/api/cover", "/api/lyrics", "/api/import/list",
        "/api/prepare/",
    )

    /**
     * A lyrics request carrying `own=1` is declined, so `/api/lyrics?own=1&title=x` gives false
     * while `/api/lyrics?title=x` gives true.
     */
    fun handles(path: String): Boolean =
        if (path.substringBefore('?') == "/api/lyrics" && path.contains("[?&]own=1".toRegex())) false
        else own.any { if (it.endsWith("/")) path.startsWith(it) else path.substringBefore('?') == it }

    // memory: ключ → (когда загружено, ответ). file: тот же ответ на диске, переживает перезапуск.
    private val memory = ConcurrentHashMap<String, Pair<Long, String>>()

    /**
     * Returns null while `store` is unset, which turns off the disk layer; otherwise the file name
     * is the 40-character hex SHA-1 of the key, so any key text maps to a flat, valid file name.
     */
    private fun file(key: String): File? =
        store?.also { it.mkdirs() }?.resolve(MessageDigest.getInstance("SHA-1")
            .digest(key.toByteArray()).joinToString("") { "%02x".format(it) })

    // seconds — сколько секунд ответ считается свежим.
    private fun cached(key: String, seconds: Long, produce: () -> Pair<String, Boolean>): String {
        // With seconds = 900 the cutoff is 15 minutes ago, so an entry loaded 10 minutes ago is
        // returned and one loaded 20 minutes ago falls through.
        val cutoff = System.currentTimeMillis() - seconds * 1000
        memory[key]?.let { (time, body) -> if (time > cutoff) return body }
        val disk = file(key)
        // The disk copy's age comes from its modification time, so a file written before a restart
        // is still served while fresh, but it is not copied back into memory.
        if (disk != null && disk.exists() && disk.lastModified() > cutoff) return disk.readText()
        // The producer's Boolean decides whether the body is stored, which lets handlers return
        // empty or failed results without caching them.
        val (body, keep) = produce()
        if (keep) {
            // Memory is bounded by wiping the whole map once it holds more than 400 entries; disk
            // files are never removed here.
            if (memory.size > 400) memory.clear()
            memory[key] = System.currentTimeMillis() to body
            // A failed disk write is ignored, so the answer is still returned and stays cached in
            // memory.
            runCatching { disk?.writeText(body) }
        }
        return body
    }

    // Пул для параллельных запросов к источникам
    private val workers = Executors.newFixedThreadPool(6)
    // Общий фоновый пул для прогрева ссылок — не растёт число потоков
    private val ahead = Executors.newFixedThreadPool(2)

    /**
     * `invokeAll` blocks until every task finishes and keeps input order, so result i belongs to
     * item i; a task that threw yields null in its slot.
     */
    private fun <T, R> parallel(items: List<T>, work: (T) -> R): List<R?> =
        workers.invokeAll(items.map { Callable { work(it) } })
            .map { runCatching { it.get() }.getOrNull() }

    fun get(path: String): String {
        val route = path.substringBefore('?')
        // Pairs without `=` are dropped and values are URL-decoded, so `q=a%20b&x` gives q = "a b"
        // and no x.
        val params = path.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        // A missing parameter reads as an empty string, and every value is capped at 200
        // characters.
        fun param(name: String) = (params[name] ?: "").take(200)
        return when {
            route == "/api/search" ->
                search(param("q").trim().take(120), param("source"), param("limit").toIntOrNull() ?: 20)
            route.startsWith("/api/prepare/") -> {
                // Вспомогательный запрос: не ждём ответа, лишь прогреваем ссылки
                val id = URLDecoder.decode(route.substringAfterLast('/'), "UTF-8")
                // Only warm-up is queued: the reply is sent at once, a fractional duration such as
                // 215.7 becomes 215, and any failure inside is swallowed.
                ahead.execute { runCatching { Streams.resolve(id, param("title"), param("artist"), param("duration").toDoubleOrNull()?.toInt() ?: 0) } }
                """{"ok":true}"""
            }
            route == "/api/related" ->
                related(param("id"), param("title"), param("artist"))
            // The cached value is a string, so it is parsed into a `JSONArray` and serialised
            // again.
            route == "/api/artist/tracks" -> artistTracks(param("name").trim().take(80)).toString()
            route == "/api/artists/suggested" -> suggested()
            route == "/api/artists/search" ->
                JSONArray(deezer("/search/artist", "q" to param("q"), "limit" to 18).map(::card)).toString()
            route == "/api/artists/related" ->
                relatedArtists(param("id").toLongOrNull() ?: 0, param("name"))
            route == "/api/artists/similar" ->
                similar(param("name").trim().take(120), param("limit").toIntOrNull() ?: 12)
            route == "/api/releases" ->
                releases(param("name").trim().take(80), (param("days").toIntOrNull() ?: 60).coerceIn(7, 180))
            route == "/api/cover" ->
                cover(param("title"), param("artist"))
            route == "/api/lyrics" -> {
                val duration = param("duration").toDoubleOrNull()?.toInt() ?: 0
                // The key is lowercased and includes the whole-second duration, so requests that
                // differ only in letter case share one 30-day entry.
                val key = "ly1:${param("artist")}|${param("title")}|$duration".lowercase()
                cached(key, 60L * 60 * 24 * 30) {
                    Lyrics.find(param("title"), param("artist"), duration).let { it.first.toString() to it.second }
                }
            }
            // The URL is read from the raw map, bypassing the 200-character cap; `importList`
            // trims it to 300.
            route == "/api/import/list" -> importList(params["url"] ?: "")
            else -> throw IllegalArgumentException("Неизвестный запрос")
        }
    }

    /**
     * An empty query returns an empty array without touching the cache or any source.
     */
    private fun search(q: String, source: String, limit: Int): String {
        if (q.isEmpty()) return "[]"
        // Limit 0 becomes 1 and 50 becomes 30, and the clamped count is part of the cache key.
        val count = limit.coerceIn(1, 30)
        return cached("search:$source:${q.lowercase()}:$count", 60L * 15) {
            val results = try {
                // An unknown source yields an empty list, which is returned but not cached.
                when (source) {
                    "youtube" -> YouTube.search(q, count)
                    "soundcloud" -> SoundCloud.search(q, count)
                    "netease" -> NetEase.search(q, count)
                    else -> emptyList()
                }
            } catch (e: Exception) {
                // Source errors are rethrown as IOException with the text from `Streams.explain`,
                // except that its track-unavailable text is replaced by a generic search-failed
                // message.
                throw IOException(Streams.explain(e).takeUnless { it == "Трек больше недоступен" } ?: "Поиск не удался")
            }
            // Прогреваем пару первых треков в фоне: ссылка уже извлечена к моменту нажатия
            results.take(2).forEach { song ->
                ahead.execute { runCatching { Streams.resolve(song.id, song.title, song.artist, song.duration) } }
            }
            // Only non-empty results are cached for 15 minutes, so a query with no hits is retried
            // on the next request.
            json(results).toString() to results.isNotEmpty()
        }
    }

    // «Похожие треки»: рекомендации SoundCloud
    private fun related(id: String, title: String, artist: String): String =
        cached("rel:$id", 60L * 60 * 24 * 7) {
            // An `sc:` id is stripped to its number; otherwise the top SoundCloud hit for artist
            // plus title supplies the id, and with no title the id stays empty.
            val trackId = when {
                id.startsWith("sc:") && id.length > 3 -> id.substring(3)
                // Для треков не из SoundCloud ищем тот же трек на SoundCloud и берём его рекомендации
                title.isNotEmpty() ->
                    SoundCloud.search(("$artist $title").trim().take(120), 1).firstOrNull()
                        ?.let { it.id.substring(3) } ?: ""
                else -> ""
            }
            // A missing or non-numeric id gives an empty array that is not cached.
            if (trackId.isEmpty() || !trackId.all { it.isDigit() }) {
                "[]" to false
            } else {
                // Recommendations that fail `Match.listenable` are removed before the list is
                // serialised.
                val songs = SoundCloud.related(trackId).filter(Match::listenable)
                json(songs).toString() to songs.isNotEmpty()
            }
        }

    // Треки страницы исполнителя с точным совпадением имени
    private fun artistTracks(name: String): JSONArray {
        if (name.isEmpty()) return JSONArray()
        // The key is the lowercased name, and 40 SoundCloud results are fetched once per 15
        // minutes per name.
        return JSONArray(cached("artist:${name.lowercase()}", 60L * 15) {
            val found = SoundCloud.search(name, 40)
            // Tracks whose artist scores at least 0.8 similarity with the requested name are kept.
            val exact = found.filter { Match.like(name, it.artist) >= 0.8 && Match.listenable(it) }.toMutableList()
            // У мелких артистов имя не попадает в тег — добираем строгим совпадением в названии
            if (exact.size < 3) {
                // With fewer than 3 artist matches, up to 6 more listenable tracks are added whose
                // title contains the name, ignoring case.
                exact += found.filter {
                    it !in exact && it.title.lowercase().contains(name.lowercase()) && Match.listenable(it)
                }.take(6)
            }
            // Убираем дубли одной и той же вещи
            val unique = exact.distinctBy { Match.norm(Match.cleanTitle(it.title)) }.take(25)
            // At most 25 tracks are returned after deduplication by normalised cleaned title; an
            // empty result is not cached.
            json(unique).toString() to unique.isNotEmpty()
        })
    }

    // Публичный API Deezer
    private fun deezer(path: String, vararg params: Pair<String, Any?>): List<JSONObject> {
        // The query string is built by `url` only when parameters are given, and the `data` array
        // of the response is unpacked into objects.
        val url = if (params.isEmpty()) "https://api.deezer.com$path"
        else url("https://api.deezer.com$path", *params)
        return Http.json(url).optJSONArray("data").maps()
    }

    /**
     * Uses the big picture when present, otherwise the medium one.
     */
    private fun card(a: JSONObject) = JSONObject()
        .put("id", a.optLong("id")).put("name", a.str("name"))
        .put("picture", a.str("picture_big").ifEmpty { a.str("picture_medium") })

    // Подсказки артистов: популярные исполнители из Deezer
    private fun suggested(): String = cached("artists:suggested", 60L * 60 * 24 * 30) {
        // Each name in `popular` is searched in parallel for its first Deezer artist; failed
        // lookups drop out and repeated ids are merged.
        val artists = parallel(popular) { name ->
            deezer("/search/artist", "q" to name, "limit" to 1).firstOrNull()?.let(::card)
        }.filterNotNull().distinctBy { it.optLong("id") }
        // With 48 names the list is cached for 30 days only when more than 38.4, so at least 39,
        // distinct artists were found.
        JSONArray(artists).toString() to (artists.size > popular.size * .8)
    }

    // «Похожие артисты» из Deezer; при сбое — пустой список
    private fun relatedArtists(id: Long, name: String): String = try {
        cached("kin:$id:${name.lowercase().take(80)}", 60L * 60 * 24 * 30) {
            // An id of zero or below falls back to the first Deezer artist found for the name;
            // when neither works the result is empty and not cached.
            val artistId = id.takeIf { it > 0 } ?: deezer("/search/artist", "q" to name, "limit" to 1)
                .firstOrNull()?.optLong("id") ?: 0L
            val artists = if (artistId > 0)
                deezer("/artist/$artistId/related", "limit" to 12).map(::card)
            else emptyList()
            JSONArray(artists).toString() to artists.isNotEmpty()
        }
    } catch (_: Throwable) { "[]" }

    private val lb = mapOf("User-Agent" to "Soundyou/1.0 (personal music app)")

    /**
     * Read and written only inside the synchronized method below, so concurrent callers are spaced
     * out one after another.
     */
    private var lastMusicBrainz = 0L

    // Запросы к MusicBrainz идут не чаще раза в 1,1 секунды
    @Synchronized
    private fun musicBrainzId(name: String): String? {
        // If the last request ended 400 ms ago the thread sleeps 700 ms, keeping at least 1.1
        // seconds between requests.
        val wait = 1100 - (System.currentTimeMillis() - lastMusicBrainz)
        if (wait > 0) Thread.sleep(wait)
        return try {
            // Among up to 5 candidates with score 90 or more, one whose name equals the query
            // ignoring case is preferred, otherwise the first; with none the result is null.
            Http.json(
                url("https://musicbrainz.org/ws/2/artist/",
                    "query" to "artist:\"$name\"", "fmt" to "json", "limit" to 5),
                lb
            ).optJSONArray("artists").maps()
                .filter { it.optInt("score") >= 90 }
                .let { found -> found.firstOrNull { it.str("name").equals(name, ignoreCase = true) } ?: found.firstOrNull() }
                ?.str("id")
        } finally {
            // The timestamp is updated in `finally`, so failed requests also count toward the
            // spacing.
            lastMusicBrainz = System.currentTimeMillis()
        }
    }

    // «Похожие артисты» по данным ListenBrainz Labs
    private fun similar(name: String, limit: Int): String {
        if (name.isEmpty()) return "[]"
        return try {
            // The key holds only the name, so different limits share one 30-day entry.
            val root = cached("lbsim:${name.lowercase()}", 60L * 60 * 24 * 30) {
                // An unknown artist caches an empty array as a valid answer, so the MusicBrainz
                // lookup is not repeated for 30 days.
                val mbid = musicBrainzId(name) ?: return@cached "[]" to true
                val array = JSONArray(Http.text(
                    url("https://labs.api.listenbrainz.org/similar-artists/json",
                        "artist_mbids" to mbid,
                        "algorithm" to "session_based_days_9000_session_300_contribution_5_threshold_15_limit_50_skip_30"),
                    lb
                ))
                val items = array.maps().filter { it.str("name").isNotEmpty() }
                // Scores are divided by the highest one, which falls back to 1.0 when it is
                // missing or not positive; raw scores 50 and 25 become 1.0 and 0.5.
                val maxScore = items.maxOfOrNull { it.optDouble("score", 0.0) }?.takeIf { it > 0 } ?: 1.0
                val result = items.take(40).map {
                    JSONObject().put("name", it.str("name"))
                        .put("score", Math.round(it.optDouble("score", 0.0) / maxScore * 1000) / 1000.0)
                }
                JSONArray(result).toString() to true
            }
            // The cached list holds up to 40 entries, and the requested limit, clamped to 1–40, is
            // applied only on the way out.
            JSONArray(JSONArray(root).maps().take(limit.coerceIn(1, 40))).toString()
        } catch (_: Throwable) { "[]" }
    }

    // Поиск трека по названию и артисту поочерёдно в SoundCloud, YouTube и NetEase
    fun match(title: String, artist: String, duration: Int): Song? {
        // The query is the first artist plus the cleaned title, falling back to the raw title when
        // cleaning leaves nothing.
        val byName = "${Match.firstArtist(artist)} ${Match.cleanTitle(title).ifEmpty { title }}"
        for (search in listOf(
            SoundCloud::search,
            YouTube::search,
            NetEase::search,
        )) {
            // Sources are tried in order with 8 results each; an error from one source is treated
            // like no match and the next source is tried.
            val found = runCatching { Match.best(search(byName, 8), title, artist, duration) }.getOrNull()
            if (found != null) return found
        }
        return null
    }

    // Свежие релизы: альбомы за последние N дней, их треки сопоставляются через match
    private fun releases(name: String, days: Int): String {
        if (name.isEmpty()) return "[]"
        return try {
            // The key holds both the window and the name, and entries stay fresh for 12 hours.
            cached("new:$days:${name.lowercase()}", 60L * 60 * 12) {
                // Only an artist among the top 3 results whose name scores at least 0.85 is
                // accepted; with none, an empty array is cached.
                val artist = deezer("/search/artist", "q" to name, "limit" to 3)
                    .firstOrNull { Match.like(name, it.str("name")) >= .85 }
                if (artist == null) "[]" to true
                else {
                    // The cutoff is a UTC `yyyy-MM-dd` string, so comparing release dates as plain
                    // strings orders them by date.
                    val cutoff = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        .apply { timeZone = TimeZone.getTimeZone("UTC") }
                        .format(Date(System.currentTimeMillis() - days * 86_400_000L))
                    // Keeps the 3 newest albums released on or after the cutoff.
                    val recent = deezer("/artist/${artist.optLong("id")}/albums", "limit" to 100)
                        .filter { it.str("release_date") >= cutoff }
                        .sortedByDescending { it.str("release_date") }
                        .take(3)
                    // Альбом → первые треки → сопоставление в поиске
                    val candidates = recent.flatMap { album ->
                        deezer("/album/${album.optLong("id")}/tracks", "limit" to 3)
                            .take(2).map { album.str("release_date") to it }
                    }
                    // Three albums with two tracks each give up to 6 candidates, of which only the
                    // first 5 are matched in parallel; songs sharing an id are merged.
                    val songs = parallel(candidates.take(5)) { (released, track) ->
                        match(track.str("title"), artist.str("name"), track.optInt("duration"))
                            ?.let { it.id to it.json().put("released", released) }
                    }.filterNotNull().distinctBy { it.first }
                    // The result is cached even when empty, so an artist with no recent matches is
                    // not searched again for 12 hours.
                    JSONArray(songs.map { it.second }).toString() to true
                }
            }
        } catch (_: Throwable) { "[]" }
    }

    // Обложка трека из iTunes, запасной вариант — Deezer. Пометки вроде
    // «(Official Video)» убираются из названия и имени перед поиском.
    private fun cover(title: String, artist: String): String {
        // Removes bracketed tags that contain one of the listed words, so "Song (Official Video)"
        // becomes "Song".
        val tag = Regex("""[(\[][^)\]]*(official|video|audio|lyric|remaster|visualizer|hd|4k)[^)\]]*[)\]]""", RegexOption.IGNORE_CASE)
        val cleanTitle = tag.replace(title, "").trim()
        val cleanArtist = tag.replace(artist, "").trim()
        return cached("cv:$cleanArtist|$cleanTitle".lowercase(), 60L * 60 * 24 * 30) {
            val term = "$cleanArtist $cleanTitle".trim()
            val found = runCatching {
                val hit = Http.json(
                    url("https://itunes.apple.com/search", "term" to term, "entity" to "song", "limit" to 1)
                ).optJSONArray("results").maps().firstOrNull()
                // The iTunes artwork URL is rewritten from 100x100 to 600x600; with no iTunes hit,
                // the Deezer album's `cover_xl` is used.
                hit?.let { it.str("artworkUrl100").replace("100x100", "600x600").takeIf(String::isNotEmpty) }
                    ?: deezer("/search", "q" to term, "limit" to 1).firstOrNull()
                        ?.obj("album")?.str("cover_xl")
            }.getOrNull() ?: ""
            // Any failure gives an empty cover, which is returned but not cached.
            JSONObject().put("cover", found).toString() to found.isNotEmpty()
        }
    }

    /**
     * Source names for `suggested`; the size of this list also sets its caching threshold.
     */
    private val popular = listOf(
        "Скриптонит", "Макс Корж", "Miyagi", "ANNA ASTI", "Кино", "Баста", "MACAN",
        "INSTASAMKA", "Three Days Rain", "Pharaoh", "Платина", "kizaru", "OG Buda",
        "Элджей", "Моргенштерн", "Zivert", "Jah Khalib", "Ирина Кайратовна", "Ninety One",
        "Dimash Qudaibergen", "Король и Шут", "Сплин", "The Weeknd", "Billie Eilish",
        "Drake", "Taylor Swift", "Eminem", "Travis Scott", "Kendrick Lamar",
        "Dua Lipa", "Ariana Grande", "Imagine Dragons", "Linkin Park",
        "Arctic Monkeys", "Daft Punk", "Lana Del Rey", "Playboi Carti",
        "Metro Boomin", "Coldplay", "BTS", "BLACKPINK", "Stray Kids",
        "David Guetta", "Calvin Harris", "Kordhell", "Hans Zimmer",
        "Metallica", "Nirvana",
    )

    // Трек для импорта, разобранный из плейлиста-источника
    private class Wanted(val title: String, val artist: String, val duration: Int)

    // Плейлист Spotify читается без авторизации из данных страницы встраивания
    private fun spotify(kind: String, id: String): Pair<String, List<Wanted>> {
        // The track list is parsed from the JSON in the page's `__NEXT_DATA__` script; if that
        // script is absent, `!!` throws, and `importList` reports it as an unreadable playlist.
        val html = Http.text("https://open.spotify.com/embed/$kind/$id")
        val data = Regex("""<script id="__NEXT_DATA__" type="application/json">(.*?)</script>""", RegexOption.DOT_MATCHES_ALL)
            .find(html)!!.groupValues[1]
        val entity = JSONObject(data).obj("props").obj("pageProps").obj("state").obj("data").obj("entity")
        return (entity.str("name").ifEmpty { "Spotify" }) to entity.optJSONArray("trackList").maps().map {
            // В подписи с артистами встречаются неразрывные пробелы
            Wanted(it.str("title"), it.str("subtitle").replace('\u00A0', ' '), (it.optLong("duration") / 1000).toInt())
        }
    }

    /**
     * Reads the playlist or album object and takes title, artist name and duration from each entry
     * of `tracks.data`.
     */
    private fun deezerList(kind: String, id: String): Pair<String, List<Wanted>> {
        val list = Http.json("https://api.deezer.com/$kind/$id")
        val tracks = list.obj("tracks").optJSONArray("data").maps().map {
            Wanted(it.str("title"), it.obj("artist").str("name"), it.optInt("duration"))
        }
        return (list.str("title").ifEmpty { "Deezer" }) to tracks
    }

    // Импорт плейлиста по ссылке SoundCloud, Spotify или Deezer
    private fun importList(raw: String): String {
        val input = raw.trim().take(300)
        val sc = Regex("^(?:https?://)?(?:www\\.|m\\.)?soundcloud\\.com/[\\w-]+/sets/[\\w-]+").find(input)?.value
        val spotify = Regex("""open\.spotify\.com/(?:intl-\w+/)?(playlist|album)/([A-Za-z0-9]+)""").find(input)
        val deezer = Regex("""deezer\.com/(?:\w\w/)?(playlist|album)/(\d+)""").find(input)
        // An unsupported link throws before the try block, so it keeps its own message instead of
        // the generic read failure.
        if (sc == null && spotify == null && deezer == null)
            throw IllegalArgumentException("Такая ссылка не поддерживается")
        return try {
            val (title, tracks) = when {
                sc != null -> {
                    // The SoundCloud branch returns straight from the function with a ready
                    // `track` object per item, so the shared list-building below is skipped.
                    val (name, songs) = SoundCloud.playlist(if (sc.startsWith("http")) sc else "https://$sc", IMPORT_LIMIT)
                    return JSONObject().put("title", name).put("items", JSONArray(songs.map {
                        JSONObject().put("title", it.title).put("artist", it.artist).put("duration", it.duration).put("track", it.json())
                    })).toString()
                }
                spotify != null -> spotify(spotify.groupValues[1], spotify.groupValues[2])
                else -> deezerList(deezer!!.groupValues[1], deezer.groupValues[2])
            }
            // Spotify and Deezer items carry only title, artist and duration, and the client
            // matches them later through `importMatch`.
            JSONObject().put("title", title).put("items", JSONArray(tracks.take(IMPORT_LIMIT).map {
                JSONObject().put("title", it.title).put("artist", it.artist).put("duration", it.duration)
            })).toString()
        } catch (error: Exception) {
            // Every read or parse error is replaced by one generic message.
            throw IOException("Плейлист не прочитался")
        }
    }

    // Сопоставление пачки импортированных треков с источниками
    fun importMatch(body: String): String {
        // At most 25 items per request are matched in parallel, with title and artist capped at
        // 200 characters.
        val songs = parallel(JSONObject(body).optJSONArray("items").maps().take(25)) {
            match(it.str("title").take(200), it.str("artist").take(200), it.optInt("duration"))
        }
        // Positions are preserved: an item with no match, or one whose task failed, becomes JSON
        // null at its index.
        return JSONObject().put("tracks", JSONArray(songs.map { it?.json() ?: JSONObject.NULL })).toString()
    }
}
