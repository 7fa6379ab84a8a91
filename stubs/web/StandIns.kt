/*
 * Stand-in for every web service the app names and for the app's own server, so tests and the start
 * run on this machine. HTTPS on port 443 answers each web host (picked by the Host header) by
 * searching the catalogue in stubs/catalogue.json; port 8787 is the app's server, with sign-ins and
 * libraries kept in memory. Audio is a WAV tone as long as the track, covers a one-colour PNG. The
 * key store is made by the build (build/android.sh) beside the trust store.
 */
package app.sound.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

object StandIns {
    private var started = false

    @Synchronized fun start() {
        if (started) return
        started = true
        val pass = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore", "target/standin/trust.p12")).resolveSibling("keys.p12")
            .inputStream().use { keys.load(it, pass) }
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }.keyManagers, null, null)
        for ((port, answer) in listOf(443 to ::web, 8787 to ::own)) try {
            HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64).apply {
                httpsConfigurator = HttpsConfigurator(ssl)
                executor = Executors.newCachedThreadPool()
                createContext("/") { serve(it, answer) }
                start()
            }
        } catch (_: BindException) {} // занят прошлым запуском в этой же JVM (другая песочница Robolectric)
    }

    private class Ask(val x: HttpExchange) {
        val host = x.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path: String = x.requestURI.path
        val q = (x.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = x.requestBody.readBytes().toString(Charsets.UTF_8)
        fun limit(d: Int) = q["limit"]?.toIntOrNull() ?: d
    }

    private class Reply(val code: Int, val body: ByteArray, val type: String, val head: Map<String, String> = emptyMap())

    private fun serve(x: HttpExchange, answer: (Ask) -> Reply?) {
        val r = try { answer(Ask(x)) ?: text("Not found", 404) } catch (e: Exception) { e.printStackTrace(); text(e.toString(), 500) }
        (r.head + ("Content-Type" to r.type)).forEach { (k, v) -> x.responseHeaders.add(k, v) }
        x.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        x.responseBody.use { it.write(r.body) }
    }

    private fun text(s: String, code: Int = 200, type: String = "text/plain; charset=utf-8") = Reply(code, s.toByteArray(), type)
    private fun json(v: Any?, code: Int = 200) = text(JSONObject.wrap(v).toString(), code, "application/json; charset=utf-8")

    // ---------------- catalogue ----------------
    private fun JSONArray.objs() = (0 until length()).map { getJSONObject(it) }
    private fun JSONArray.strs() = (0 until length()).map { getString(it) }

    private class Track(o: JSONObject) {
        val title: String = o.getString("title"); val artist: String = o.getString("artist")
        val artists = artist.split(", "); val album = o.optLong("album"); val duration = o.getInt("duration")
        val sc = o.optLong("sc"); val yt: String = o.optString("yt"); val ne = o.optLong("ne"); val dz = o.optLong("dz")
        val qq: String = o.optString("qq"); val kg: String = o.optString("kg"); val itunes = o.optBoolean("itunes")
        val paid = o.optBoolean("paid"); val hls = o.optBoolean("hls"); val scBlock = o.optBoolean("scBlock")
        val ytError: String = o.optString("ytError"); val uploader: String = o.optString("uploader"); val kbps = o.optInt("kbps", 130)
        val lyrics: List<String> = o.optString("lyrics").split(' '); val words = o.optBoolean("words")
        val lines = o.getJSONArray("lines").let { a -> (0 until a.length()).map { a.getJSONArray(it).getDouble(0) to a.getJSONArray(it).getString(1) } }
        val hay = "$artist $title"
    }

    private val cat by lazy { JSONObject(File(System.getProperty("jdk.net.hosts.file", "stubs/hosts")).resolveSibling("catalogue.json").readText()) }
    private val tracks by lazy { cat.getJSONArray("tracks").objs().map(::Track) }
    private val artists by lazy { cat.getJSONArray("artists").objs() }
    private val albums by lazy { cat.getJSONArray("albums").objs() }
    private val lists by lazy { cat.getJSONArray("lists").objs() }

    private fun norm(s: String) = s.lowercase().replace('ё', 'е').filter { it.isLetterOrDigit() }
    // Каждое слово запроса встречается в названии или имени
    private fun hits(q: String?, hay: String): Boolean {
        val words = q.orEmpty().split(Regex("\\s+")).map(::norm).filter { it.isNotEmpty() }
        return words.isNotEmpty() && words.all { it in norm(hay) }
    }
    private fun search(q: String?, where: (Track) -> Boolean) = tracks.filter { where(it) && hits(q, it.hay) }
    private fun named(title: String) = tracks.first { it.title == title }
    private fun artist(name: String) = artists.find { it.getString("name") == name }
    private fun album(id: Long) = albums.find { it.getLong("id") == id }
    private fun mbid(name: String) = UUID.nameUUIDFromBytes(name.toByteArray()).toString()
    private fun released(a: JSONObject) = LocalDate.now(ZoneOffset.UTC).minusDays(a.getLong("days")).toString()

    // ---------------- lyrics shapes ----------------
    private fun lrc(t: Track) = t.lines.joinToString("\n") { (s, l) -> "[%02d:%05.2f]%s".format(java.util.Locale.US, (s / 60).toInt(), s % 60, l) }

    // Строка → (начало, конец, слова с их началом): слова делят строку поровну
    private fun timed(t: Track) = t.lines.mapIndexed { i, (s, l) ->
        val end = t.lines.getOrNull(i + 1)?.first ?: (s + 4)
        val ws = l.split(' ')
        Triple(s, end, ws.mapIndexed { j, w -> (s + j * (end - s) / ws.size) to (if (j > 0) " $w" else w) })
    }
    private fun ms(s: Double) = Math.round(s * 1000)
    private fun yrc(t: Track) = timed(t).joinToString("\n") { (s, e, ws) ->
        "[${ms(s)},${ms(e - s)}]" + ws.joinToString("") { (at, w) -> "(${ms(at)},${ms((e - s) / ws.size)},0)$w" }
    }
    private fun lyricsfile(t: Track) = "lines:\n" + timed(t).joinToString("") { (s, e, ws) ->
        "- start_ms: ${ms(s)}\n  end_ms: ${ms(e)}\n  text: ${JSONObject.quote(ws.joinToString("") { it.second })}\n  words:\n" +
            ws.joinToString("") { (at, w) -> "  - start_ms: ${ms(at)}\n    text: ${JSONObject.quote(w)}\n" }
    }

    // ---------------- web hosts ----------------
    private fun web(a: Ask): Reply? = when (a.host) {
        "api.deezer.com" -> deezer(a)
        "itunes.apple.com" -> json(search(a.q["term"]) { it.itunes }.take(a.limit(50)).map {
            mapOf("trackName" to it.title, "artistName" to it.artist, "artworkUrl100" to "https://is1-ssl.mzstatic.com/image/thumb/Music/${it.album}/100x100bb.jpg")
        }.let { mapOf("results" to it) })
        "musicbrainz.org" -> {
            val name = Regex("\"(.*)\"").find(a.q["query"].orEmpty())?.groupValues?.get(1) ?: a.q["query"]
            json(artists.filter { hits(name, it.getString("name")) }.take(a.limit(25)).map {
                mapOf("id" to mbid(it.getString("name")), "name" to it.getString("name"), "score" to if (norm(it.getString("name")) == norm(name.orEmpty())) 100 else 90)
            }.let { mapOf("artists" to it) })
        }
        "labs.api.listenbrainz.org" -> {
            val kin = artists.find { mbid(it.getString("name")) == a.q["artist_mbids"] }?.getJSONArray("kin")?.strs().orEmpty()
            json(kin.mapIndexed { i, k -> mapOf("artist_mbid" to mbid(k), "name" to k, "score" to (kin.size - i) * 97) })
        }
        "music.163.com" -> netease(a)
        "lrclib.net" -> json(tracks.filter {
            "lrclib" in it.lyrics && if ("q" in a.q) hits(a.q["q"], it.hay) else hits(a.q["track_name"], it.title) && hits(a.q["artist_name"], it.artist)
        }.map {
            mapOf("trackName" to it.title, "artistName" to it.artist, "duration" to it.duration.toDouble(), "plainLyrics" to it.lines.joinToString("\n") { l -> l.second },
                "syncedLyrics" to lrc(it), "hasWordSync" to it.words, "lyricsfile" to if (it.words) lyricsfile(it) else null)
        })
        "lyrics.kugou.com" -> if (a.path == "/search") json(mapOf("candidates" to search(a.q["keyword"]) { "kugou" in it.lyrics }.map {
            mapOf("id" to it.kg, "accesskey" to it.kg.reversed(), "song" to it.title, "singer" to it.artist, "duration" to it.duration * 1000)
        })) else tracks.find { "kugou" in it.lyrics && it.kg == a.q["id"] && it.kg.reversed() == a.q["accesskey"] }?.let {
            json(mapOf("content" to Base64.getEncoder().encodeToString("[ti:${it.title}]\n[ar:${it.artist}]\n${lrc(it)}".toByteArray())))
        }
        "c.y.qq.com" -> if (a.path.endsWith("smartbox_new.fcg")) json(mapOf("code" to 0, "data" to mapOf("song" to search(a.q["key"]) { it.qq.isNotEmpty() }.map {
            mapOf("mid" to it.qq, "name" to it.title, "singer" to it.artist)
        }.let { mapOf("itemlist" to it) }))) else tracks.find { it.qq.isNotEmpty() && it.qq == a.q["songmid"] }?.let {
            // Как у QQ: всё, кроме букв и цифр, — числовые сущности
            val lyric = if ("qq" in it.lyrics) "[ti:${it.title}]\n[ar:${it.artist}]\n${lrc(it)}" else ""
            json(mapOf("code" to 0, "lyric" to lyric.map { c -> if (c.isLetterOrDigit()) "$c" else "&#${c.code};" }.joinToString("")))
        }
        "open.spotify.com" -> {
            val (kind, id) = a.path.split('/').drop(2) + listOf("", "")
            val list = if (kind == "album") albums.find { it.optString("spotify") == id }?.let { al -> al.getString("title") to tracks.filter { it.album == al.getLong("id") } }
                else lists.find { it.getString("source") == "spotify" && it.getString("id") == id }?.let { it.getString("title") to it.getJSONArray("tracks").strs().map(::named) }
            list?.let { (name, ts) ->
                val data = mapOf("props" to mapOf("pageProps" to mapOf("state" to mapOf("data" to mapOf("entity" to mapOf("name" to name, "trackList" to ts.map {
                    mapOf("title" to it.title, "subtitle" to it.artists.joinToString(",\u00A0"), "duration" to it.duration * 1000)
                }))))))
                text("<!DOCTYPE html><html><head><title>$name</title></head><body><script id=\"__NEXT_DATA__\" type=\"application/json\">${JSONObject.wrap(data)}</script></body></html>", type = "text/html; charset=utf-8")
            }
        }
        "api.music.yandex.net" -> lists.find {
            it.getString("source") == "yandex" && (a.path == "/" + it.getString("id") || a.path == "/playlist/" + it.optString("token"))
        }?.let { list ->
            json(mapOf("result" to mapOf("title" to list.getString("title"), "tracks" to list.getJSONArray("tracks").strs().map(::named).map { t ->
                mapOf("track" to mapOf("title" to t.title, "artists" to t.artists.map { mapOf("name" to it) }, "durationMs" to t.duration * 1000))
            })))
        }
        "soundcloud.com" -> text("<!DOCTYPE html><html><body>" + listOf("0-5a1e", "49-c1d3").joinToString("") {
            "<script crossorigin src=\"https://a-v2.sndcdn.com/assets/$it.js\"></script>"
        } + "</body></html>", type = "text/html; charset=utf-8")
        "a-v2.sndcdn.com" -> when (a.path) {
            "/assets/0-5a1e.js" -> text("window.webpackJsonp=[];", type = "application/javascript")
            "/assets/49-c1d3.js" -> text("(function(){var c={client_id:\"$CLIENT\",env:\"production\"};})();", type = "application/javascript")
            else -> null
        }
        "api-v2.soundcloud.com" -> soundcloud(a)
        "www.youtube.com" -> youtube(a)
        "rr1---sn-stub.googlevideo.com", "cf-media.sndcdn.com", "m701.music.126.net" ->
            tracks.find { (a.q["id"] ?: a.path.substringAfterLast('/').substringBefore('.')) in listOf(it.yt, "${it.sc}", "${it.ne}") }?.let { ranged(a, wav(it.duration)) }
        "cf-hls-media.sndcdn.com" -> hls(a)
        "i1.sndcdn.com", "i.ytimg.com", "p1.music.126.net", "e-cdns-images.dzcdn.net", "is1-ssl.mzstatic.com" -> png(a.path)
        else -> null
    }

    // ---------------- Deezer ----------------
    private fun dzArtist(a: JSONObject) = a.getLong("dz").let { id ->
        mapOf("id" to id, "name" to a.getString("name"), "picture_big" to "https://e-cdns-images.dzcdn.net/images/artist/$id/500x500-000000-80-0-0.jpg")
    }
    private fun dzAlbum(al: JSONObject) = mapOf("id" to al.getLong("id"), "title" to al.getString("title"), "release_date" to released(al),
        "cover_xl" to "https://e-cdns-images.dzcdn.net/images/cover/${al.getLong("id")}/1000x1000-000000-80-0-0.jpg")
    private fun dzTrack(t: Track) = mapOf("id" to t.dz, "title" to t.title, "duration" to t.duration,
        "artist" to mapOf("id" to artist(t.artists[0])?.getLong("dz"), "name" to t.artists[0]),
        "album" to album(t.album)?.let(::dzAlbum))

    private fun deezer(a: Ask): Reply {
        val p = a.path.split('/').drop(1)
        val one = artists.find { "${it.getLong("dz")}" == p.getOrNull(1) }
        val data = when {
            p == listOf("search", "artist") -> artists.filter { hits(a.q["q"], it.getString("name")) }.map(::dzArtist)
            p == listOf("search") -> search(a.q["q"]) { it.dz > 0 }.map(::dzTrack)
            p.size == 3 && p[0] == "artist" && p[2] == "related" -> one?.getJSONArray("kin")?.strs()?.mapNotNull(::artist)?.map(::dzArtist)
            p.size == 3 && p[0] == "artist" && p[2] == "albums" -> albums.filter { it.getString("artist") == one?.getString("name") }.map(::dzAlbum)
            p.size == 3 && p[0] == "album" && p[2] == "tracks" -> tracks.filter { it.dz > 0 && "${it.album}" == p[1] }.map(::dzTrack)
            else -> null
        }
        // Only limit is read. Any index parameter for paging is ignored, and no total or next
        // field is sent, so every list starts at its first item. The public Deezer API pages with
        // index and reports total and next.
        if (data != null) return json(mapOf("data" to data.take(a.limit(25))))
        val whole = when (p.getOrNull(0)) {
            "playlist" -> lists.find { it.getString("source") == "deezer" && it.getString("id") == p[1] }?.let {
                mapOf("id" to it.getString("id").toLong(), "title" to it.getString("title"), "tracks" to mapOf("data" to it.getJSONArray("tracks").strs().map(::named).map(::dzTrack)))
            }
            "album" -> albums.find { "${it.getLong("id")}" == p[1] }?.let { al ->
                dzAlbum(al) + ("tracks" to mapOf("data" to tracks.filter { it.album == al.getLong("id") }.map(::dzTrack)))
            }
            else -> null
        }
        return json(whole ?: mapOf("error" to mapOf("type" to "DataException", "message" to "no data", "code" to 800)))
    }

    // ---------------- NetEase ----------------
    private fun netease(a: Ask): Reply? {
        val byId = tracks.find { it.ne > 0 && "${it.ne}" == a.q["id"]?.removeSuffix(".mp3") }
        return when (a.path) {
            "/api/search/get" -> search(a.q["s"]) { it.ne > 0 }.let { found ->
                json(mapOf("code" to 200, "result" to mapOf("songs" to found.take(a.limit(30)).map { t ->
                    mapOf("id" to t.ne, "name" to t.title, "duration" to t.duration * 1000, "fee" to if (t.paid) 1 else 8,
                        "artists" to t.artists.map { mapOf("name" to it) },
                        "album" to mapOf("name" to album(t.album)?.getString("title").orEmpty()))
                })))
            }
            "/api/song/detail" -> json(mapOf("code" to 200, "songs" to a.q["ids"].orEmpty().trim('[', ']').split(',').mapNotNull { id ->
                tracks.find { it.ne > 0 && "${it.ne}" == id.trim() }?.let { mapOf("id" to it.ne, "album" to mapOf("picUrl" to "http://p1.music.126.net/stand1n/${it.ne}.jpg")) }
            }))
            // Платный трек уводит на страницу без звука
            "/song/media/outer/url" -> Reply(302, ByteArray(0), "text/html", mapOf("Location" to
                if (byId == null || byId.paid) "https://music.163.com/404" else "http://m701.music.126.net/${LocalDate.now().toString().replace("-", "")}/${byId.ne}.wav"))
            "/404" -> text("<html><body>404</body></html>", 404, "text/html; charset=utf-8")
            "/api/song/lyric/v1" -> json(if (byId != null && "netease" in byId.lyrics)
                mapOf("code" to 200, "lrc" to mapOf("lyric" to lrc(byId)), "yrc" to mapOf("lyric" to if (byId.words) yrc(byId) else ""))
                else mapOf("code" to 200, "nolyric" to true))
            else -> null
        }
    }

    // ---------------- SoundCloud ----------------
    private const val CLIENT = "Stand1nC1ientIdForSoundCloud0001"

    private fun scTrack(t: Track): Map<String, Any?> {
        val user = t.uploader.ifEmpty { t.artist }
        val media = "https://api-v2.soundcloud.com/media/soundcloud:tracks:${t.sc}/stand1n/stream/"
        return mapOf("id" to t.sc, "title" to t.title, "duration" to t.duration * 1000,
            "artwork_url" to if (t.album > 0) "https://i1.sndcdn.com/artworks-${t.sc}-large.jpg" else null,
            "user" to mapOf("username" to user, "avatar_url" to "https://i1.sndcdn.com/avatars-${user.hashCode().toUInt()}-large.jpg"),
            "publisher_metadata" to if (t.uploader.isNotEmpty()) mapOf("artist" to t.artist) else null,
            "policy" to if (t.scBlock) "BLOCK" else "ALLOW",
            "media" to mapOf("transcodings" to if (t.scBlock) emptyList() else listOfNotNull(
                if (t.hls) null else mapOf("url" to media + "progressive", "format" to mapOf("protocol" to "progressive", "mime_type" to "audio/mpeg")),
                mapOf("url" to media + "hls", "format" to mapOf("protocol" to "hls", "mime_type" to "audio/mpegurl")))))
    }

    private fun soundcloud(a: Ask): Reply? {
        if (a.q["client_id"] != CLIENT) return json(mapOf("error" to "invalid client_id"), 401)
        val p = a.path.split('/').drop(1)
        val one = tracks.find { it.sc > 0 && "${it.sc}" == p.getOrNull(1) }
        return when {
            a.path == "/search/tracks" -> json(mapOf("collection" to search(a.q["q"]) { it.sc > 0 }.take(a.limit(20)).map(::scTrack)))
            a.path == "/tracks" -> json(a.q["ids"].orEmpty().split(',').mapNotNull { id -> tracks.find { it.sc > 0 && "${it.sc}" == id } }.map(::scTrack))
            p[0] == "tracks" && p.size == 2 -> one?.let { json(scTrack(it)) }
            // Рекомендации: тот же артист, затем близкие ему
            p[0] == "tracks" && p.getOrNull(2) == "related" -> one?.let { t ->
                val kin = artist(t.artists[0])?.getJSONArray("kin")?.strs().orEmpty()
                json(mapOf("collection" to tracks.filter { it.sc > 0 && it !== t }
                    .sortedBy { if (it.artists[0] == t.artists[0]) -1 else kin.indexOf(it.artists[0]).let { i -> if (i < 0) 99 else i } }
                    .filter { it.artists[0] == t.artists[0] || it.artists[0] in kin }.take(a.limit(20)).map(::scTrack)))
            }
            // В наборе полностью приходят первые два трека, остальные — одним id
            a.path == "/resolve" -> lists.find { it.getString("source") == "soundcloud" && a.q["url"].orEmpty().replace(Regex("^https?://(www\\.|m\\.)?"), "") == it.getString("id") }?.let { set ->
                json(mapOf("kind" to "playlist", "title" to set.getString("title"), "tracks" to set.getJSONArray("tracks").strs().map(::named).mapIndexed { i, t ->
                    if (i < 2) scTrack(t) else mapOf("id" to t.sc)
                }))
            }
            p[0] == "media" -> tracks.find { !it.scBlock && p[1] == "soundcloud:tracks:${it.sc}" }?.let {
                // The progressive URL ends in .wav and returns the WAV tone, although scTrack
                // labels that transcoding audio/mpeg. The Policy query value is never read by the
                // cf-media.sndcdn.com branch, which looks only at the file name.
                json(mapOf("url" to if (p.last() == "hls") "https://cf-hls-media.sndcdn.com/playlist/${it.sc}.m3u8" else "https://cf-media.sndcdn.com/${it.sc}.wav?Policy=stand1n"))
            }
            else -> null
        }
    }

    // HLS: куски по 10 секунд одного WAV-файла, первый несёт заголовок
    private fun hls(a: Ask): Reply? {
        val p = a.path.split('/').drop(1)
        val t = tracks.find { it.sc > 0 && "${it.sc}" == p.getOrNull(1)?.substringBefore('.') } ?: return null
        val all = wav(t.duration)
        // 160000 bytes is ten seconds at the 16000 bytes per second that wav() writes. Only
        // segment 0 carries the 44-byte header, and later segments are bare samples. HLS as
        // specified in RFC 8216 uses MPEG-2 TS, fragmented MP4, packed audio or WebVTT segments,
        // not slices of one WAV file.
        val seg = 160_000
        val parts = (0 until (all.size + seg - 1) / seg).map { it * seg until minOf(all.size, (it + 1) * seg) }
        return if (p[0] == "playlist") text("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n" + parts.mapIndexed { i, r ->
            "#EXTINF:%.3f,\nhttps://cf-hls-media.sndcdn.com/media/${t.sc}/$i\n".format(java.util.Locale.US, (r.last - r.first + 1) / 16000.0)
        }.joinToString("") + "#EXT-X-ENDLIST\n", type = "application/vnd.apple.mpegurl")
        else parts.getOrNull(p[2].toInt())?.let { Reply(200, all.copyOfRange(it.first, it.last + 1), "audio/wav") }
    }

    // ---------------- YouTube (youtubei, as the extractor stand-in asks) ----------------
    private fun youtube(a: Ask): Reply? {
        val b = JSONObject(a.body.ifEmpty { "{}" })
        return when (a.path) {
            "/youtubei/v1/search" -> {
                val songs = b.optString("filter") == "music_songs"
                json(mapOf("items" to search(b.optString("query")) { it.yt.isNotEmpty() }.map {
                    mapOf("videoId" to it.yt, "duration" to it.duration,
                        "title" to if (songs) it.title else "${it.artist} - ${it.title} (Official Video)",
                        "channel" to if (songs) "${it.artists[0]} - Topic" else it.artists[0],
                        "thumbnails" to listOf(mapOf("url" to "https://i.ytimg.com/vi/${it.yt}/hqdefault.jpg=w120-h120-l90-rj", "width" to 120, "height" to 120)))
                }))
            }
            "/youtubei/v1/player" -> {
                val t = tracks.find { it.yt.isNotEmpty() && it.yt == b.optString("videoId") }
                if (t == null || t.ytError.isNotEmpty()) json(mapOf("playabilityStatus" to mapOf("status" to "ERROR", "reason" to (t?.ytError ?: "Video unavailable"))))
                else {
                    // Expire is set six hours (21600 s) ahead, but the googlevideo branch in web()
                    // reads only id from these URLs. Expire, itag and c are never checked, so an
                    // old URL still plays, whereas real videoplayback URLs stop working once they
                    // expire.
                    val expire = System.currentTimeMillis() / 1000 + 21600
                    fun format(itag: Int, mime: String, bps: Int) = mapOf("mimeType" to mime, "averageBitrate" to bps,
                        "url" to "https://rr1---sn-stub.googlevideo.com/videoplayback?id=${t.yt}&itag=$itag&expire=$expire&c=ANDROID")
                    // The mime types announce AAC in MP4 (itag 140) and Opus in WebM (itag 251),
                    // yet both URLs return the same 16-bit WAV from wav(), sent as audio/wav.
                    // These types therefore do not describe the downloaded bytes, and only
                    // averageBitrate differs, by 30 kbps.
                    json(mapOf("playabilityStatus" to mapOf("status" to "OK"), "streamingData" to mapOf("adaptiveFormats" to listOf(
                        format(140, "audio/mp4; codecs=\"mp4a.40.2\"", t.kbps * 1000), format(251, "audio/webm; codecs=\"opus\"", (t.kbps + 30) * 1000)))))
                }
            }
            else -> null
        }
    }

    // ---------------- files ----------------
    // Тон 440 Гц: 8 кГц, моно, 16 бит
    private val waves = ConcurrentHashMap<Int, ByteArray>()

    private fun wav(seconds: Int): ByteArray = waves.getOrPut(seconds) {
        val n = seconds * 8000
        val b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + 2 * n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(2 * n)
        for (i in 0 until n) b.putShort((sin(2 * PI * 440 * i / 8000) * 6000).toInt().toShort())
        b.array()
    }

    private fun ranged(a: Ask, b: ByteArray): Reply {
        // Only the bytes=first-[last] form matches. A suffix range such as bytes=-500 has no
        // digits before the dash, so it falls through to a 200 with the whole file, where RFC 7233
        // sends the last 500 bytes with 206.
        val m = Regex("bytes=(\\d+)-(\\d*)").find(a.x.requestHeaders.getFirst("Range").orEmpty())
            ?: return Reply(200, b, "audio/wav", mapOf("Accept-Ranges" to "bytes"))
        val from = m.groupValues[1].toInt()
        // For example, with a 1000-byte body, both bytes=900- and bytes=900-5000 give bytes
        // 900-999 and Content-Range bytes 900-999/1000. A start equal to the size gives an empty
        // 206, and a start past it makes copyOfRange throw, which serve turns into a 500. RFC 7233
        // answers 416 Range Not Satisfiable in both cases.
        val to = minOf(m.groupValues[2].toIntOrNull() ?: b.size, b.size - 1)
        return Reply(206, b.copyOfRange(from, to + 1), "audio/wav", mapOf("Content-Range" to "bytes $from-$to/${b.size}", "Accept-Ranges" to "bytes"))
    }

    private fun png(path: String): Reply {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        // The path only seeds the colour. Color keeps the low 24 bits of its hash, and or 0x404040
        // sets bit 6 of each byte, so every channel is at least 64. Every picture is a 64×64 PNG
        // sent as image/png, even when the path names a .jpg and a size such as 100x100bb or
        // 1000x1000, where these image hosts return JPEG files at the size in the path.
        img.createGraphics().apply { color = Color(path.hashCode() or 0x404040); fillRect(0, 0, 64, 64); dispose() }
        return Reply(200, ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray(), "image/png")
    }

    // ---------------- the app's server ----------------
    private val logins = ConcurrentHashMap<String, String>()
    private val bearers = ConcurrentHashMap<String, String>()
    private val libraries = ConcurrentHashMap<String, String>()

    private fun own(a: Ask): Reply? {
        if (a.path == "/api/auth/login" || a.path == "/api/auth/google") {
            val b = JSONObject(a.body)
            // Первый вход логина задаёт его ключ; вход Google — токен стенда "standin-token-<почта>"
            val account = if (a.path.endsWith("login")) b.optString("login").takeIf {
                it.isNotEmpty() && b.optString("key").isNotEmpty() && (logins.putIfAbsent(it, b.optString("key")) ?: b.optString("key")) == b.optString("key")
            } else b.optString("token").takeIf { it.startsWith("standin-token-") }?.let { "google:" + it.removePrefix("standin-token-") }
            account ?: return json(mapOf("error" to "unauthorized"), 401)
            val key = UUID.randomUUID().toString().replace("-", "")
            bearers[key] = account
            return json(mapOf("key" to key))
        }
        val account = bearers[a.x.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
            ?: return json(mapOf("error" to "unauthorized"), 401)
        return when (a.path) {
            "/api/library" -> if (a.x.requestMethod == "PUT") { libraries[account] = a.body; json(mapOf("ok" to true)) }
                else text(libraries[account] ?: "{\"tracks\":[]}", type = "application/json; charset=utf-8")
            "/api/recognize" -> json(mapOf("found" to false))
            else -> null
        }
    }
}
