/* Rule tests for app.sound.core: Match, Lyrics, Streams, Api, Http (with its helpers) and Song.source. */
package app.sound.core

import app.sound.stubs.StandIns
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.nio.file.Files
import java.security.MessageDigest
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException

/**
 * JUnit creates a new instance for each test, so init runs StandIns.start() before every one of
 * them.
 */
class RulesTest {
    init { StandIns.start() }

    /**
     * Builds a Song with the values most rules need; only id, title, artist and duration are set.
     */
    private fun s(title: String, artist: String = "Kestrel Bay", d: Int = 201, id: String = "ne:1") = Song(id, title, artist, duration = d)
    /**
     * Starts an HTTP server on the loopback address with a free port (port 0); every path goes to
     * answer, then the exchange is closed, and the caller must stop the server.
     */
    private fun local(answer: (HttpExchange) -> Unit) = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        .apply { createContext("/") { answer(it); it.close() }; start() }
    private fun dir() = Files.createTempDirectory("rules").toFile()
    /**
     * Calls a private Lyrics method by name through reflection; it takes the first declared method
     * with that name, so the arguments must fit that method exactly.
     */
    private fun lyr(name: String, vararg a: Any?) = Lyrics::class.java.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(Lyrics, *a)
    @Suppress("UNCHECKED_CAST")
    private val known = Streams::class.java.getDeclaredField("known").apply { isAccessible = true }.get(null) as MutableMap<String, Streams.Stream>
    /**
     * Empties Streams' link cache after each test so that no link stored here reaches another
     * test.
     */
    @After fun forget() = known.clear() // links cached here must not reach the other tests

    /**
     * A cached stream for url whose last field, until, is checked against the clock:
     * Long.MAX_VALUE stays live and 0 is already expired.
     */
    private fun st(url: String, until: Long) = Streams.Stream(url, "", emptyList(), false, false, "seed", until)
    /**
     * Points Api.store at a new temporary folder for the block and restores the old value
     * afterwards, even if the block fails; the callback maps a cache key to its file, named by the
     * key's SHA-1 as 40 lowercase hex digits.
     */
    private fun withStore(t: ((String) -> File) -> Unit) {
        val d = dir(); val old = Api.store; Api.store = d
        try { t { k -> File(d, MessageDigest.getInstance("SHA-1").digest(k.toByteArray()).joinToString("") { "%02x".format(it) }) } } finally { Api.store = old }
    }

    @Test fun `cleanTitle and firstArtist strip decorations`() {
        // The (Official Video) tag and the ft. credit are dropped, while (Part 2) stays.
        assertEquals("Copper Sky (Part 2)", Match.cleanTitle("Copper Sky (Official Video) (Part 2) ft. Nova"))
        assertEquals("Copper Sky", Match.cleanTitle("Copper★Sky.mp3 - slowed + reverb"))
        // Cuts at feat., at " x ", at a comma and at &; Max Xavier stays whole, so an x inside a
        // word does not split the name.
        assertEquals(listOf("Kestrel Bay", "Kestrel Bay", "Kestrel Bay", "Max Xavier"),
            listOf("Kestrel Bay feat. Nova", "Kestrel Bay x Nova", "Kestrel Bay, Nova & Vale", "Max Xavier").map(Match::firstArtist))
    }

    @Test fun `like scores containment at least 0_8 and counts common blocks`() {
        // Containment scores at least 0.8: love sits inside Love You!, and the score is exactly
        // 0.8.
        assertEquals(0.8, Match.like("love", "Love You!"), 1e-9)
        // Two 7-letter strings share the blocks abc and def, 6 characters in all: 2·6/(7+7) =
        // 12/14.
        assertEquals(12.0 / 14, Match.like("abcxdef", "abcydef"), 1e-9)
    }

    @Test fun `best skips variants, forgives a weak artist only on length and refuses far lengths`() {
        val remix = s("Copper Sky (Remix)"); val stranger = s("Copper Sky", "Someone", id = "ne:2")
        // The remix is skipped even though its artist matches, so the plain title by another
        // artist, at the exact length, wins.
        assertSame(stranger, Match.best(listOf(remix, stranger), "Copper Sky", "Kestrel Bay", 201))
        assertSame(remix, Match.best(listOf(remix), "Copper Sky (Remix)", "Kestrel Bay", 201))
        // Another artist at 14 s off (215 against 201) is refused, and so is the right artist at
        // 29 s off on the next line.
        assertNull(Match.best(listOf(s("Copper Sky", "Someone", 215)), "Copper Sky", "Kestrel Bay", 201))
        assertNull(Match.best(listOf(s("Copper Sky", d = 230)), "Copper Sky", "Kestrel Bay", 201))
    }

    @Test fun `standsIn strict wants title, artist and length, loose a near length`() {
        fun on(c: Song, t: String, strict: Boolean) = Match.standsIn(c, t, "Kestrel Bay", 201, strict)
        // Strict cases: an artist-prefixed title 4 s off passes, a plain title 5 s off fails, a
        // gap of 51 s passes against a title with a video tag, and a Live variant fails.
        assertEquals(listOf(true, false, true, false), listOf(s("Kestrel Bay - Copper Sky", d = 205) to "Copper Sky", s("Copper Sky", d = 206) to "Copper Sky",
            s("Copper Sky", d = 150) to "Copper Sky (Official Video)", s("Copper Sky (Live)") to "Copper Sky").map { on(it.first, it.second, true) })
        // Loose cases: the same artist passes at 80 s off and fails at 81; another artist passes
        // at 6 s off and fails at 7.
        assertEquals(listOf(true, false, true, false), listOf(s("Copper Sky", d = 281), s("Copper Sky", d = 282),
            s("Copper Sky", "Other", 207), s("Copper Sky", "Other", 208)).map { on(it, "Copper Sky", false) })
    }

    @Test fun `listenable takes 50 to 420 seconds of music`() {
        // Both ends are inclusive (50 and 420 pass, 49 and 421 fail); a type beat title is refused
        // even at 201 s.
        assertEquals(listOf(false, true, true, false), listOf(49, 50, 420, 421).map { Match.listenable(s("x", d = it)) })
        assertFalse(Match.listenable(s("Kestrel Type Beat")))
    }

    @Test fun `fit ranks timing that fits the length, then word lines, timing, score`() {
        // Calls the private fit for a 214-second track; only the score, the synced text, the fifth
        // Found value and whether a word-line array is present change between cases.
        fun fit(score: Double, synced: String, lines: Boolean, d: Double) =
            lyr("fit", 214, Lyrics.Found("", score, synced, "", d, if (lines) JSONArray() else null)) as Double
        val t = "[00:01]"
        assertTrue(fit(.1, t, true, 214.0) > fit(3.9, t, false, 214.0))
        assertTrue(fit(.1, t, false, 0.0) > fit(3.9, t, false, 230.0))
        assertTrue(fit(3.9, t, false, 230.0) > fit(.1, t, true, 230.0))
        // Any synced text beats none, even when the one without it has the better score and the
        // fifth value of 214.
        assertTrue(fit(.1, t, false, 230.0) > fit(3.9, "", false, 214.0))
    }

    @Test fun `find drops timing for tempo titles, drift over 3 s and stamps past the end`() {
        // Every call must report true in its second value, and the synced text is then compared.
        fun synced(t: String, a: String, d: Int) = Lyrics.find(t, a, d).also { assertTrue(it.second) }.first.getString("synced")
        assertNotEquals("", synced("Wire Birds", "Kestrel Bay", 161))
        // Timing is dropped for a slowed title, at 162 s where 161 s keeps it (the 3 s drift
        // bound), and at 30 s, where stamps run past the end.
        assertEquals(listOf("", "", ""), listOf(synced("Wire Birds (slowed)", "Kestrel Bay", 158),
            synced("Wire Birds", "Kestrel Bay", 162), synced("Quiet Engines", "Amber Vale", 30)))
    }

    @Test fun `find drops timing when stamps repeat`() {
        val (j, found) = Lyrics.find("Faint Semaphore", "Moth Relay", 163)
        // Three values joined by single spaces: true, empty synced text, true; the two spaces mark
        // the empty middle.
        assertEquals("true  true", "$found ${j.getString("synced")} ${"signal hard" in j.getString("plain")}")
    }

    @Test fun `result drops credits and a leading Listen and needs 40 characters`() {
        val la = "la ".repeat(15)
        // The [ti:] tag, the leading Listen line and the credit line at 00:02 are dropped, so only
        // the 00:03 line of 45 la characters is left.
        val f = lyr("result", "P", 1.0, "[ti:T]\n[00:01.00]Listen\n[00:02.00]作词 : A\n[00:03.00] $la", 0.0) as Lyrics.Found
        assertEquals("[00:03.00] $la|${la.trim()}", f.synced + "|" + f.plain)
        // 39 characters give null and 40 give a result, so 40 is the inclusive minimum.
        assertNull(lyr("result", "P", 1.0, "x".repeat(39), 0.0))
        assertNotNull(lyr("result", "P", 1.0, "x".repeat(40), 0.0))
    }

    @Test fun `yrc and lyricsfile become word lines`() {
        // Prints the first line's at and end and its second word, which is a [time, text] pair.
        fun first(f: Lyrics.Found?) = f!!.lines!!.getJSONObject(0).let { "${it["at"]} ${it["end"]} ${it.getJSONArray("words")[1]}" }
        assertEquals("7.0 14.0 [8.4,\" sky\"]", first(Lyrics.netease(Lyrics.Want("Copper Sky", "Kestrel Bay", 201))))
        assertEquals("5.0 11.0 [6.2,\" written\"]", first(Lyrics.lrclib(Lyrics.Want("Low Tide Letters", "Nova Lumen", 176))))
    }

    /**
     * UnknownHostException means no network even when its text says Sign in; the Sign in text on a
     * plain Exception means a robot check; Плохо comes back unchanged; x and null both mean gone.
     */
    @Test fun `explain says network, robot check, own message or gone`() = assertEquals(
        listOf("Нет связи с интернетом", "YouTube просит подтвердить, что вы не робот. Смените сеть или выключите VPN", "Плохо", "Трек больше недоступен", "Трек больше недоступен"),
        listOf(UnknownHostException("Sign in"), Exception("Sign in to confirm"), Exception("Плохо"), Exception("x"), null).map { Streams.explain(it) })

    @Test fun `resolve takes a live cached link, its own source, a substitute, and its own source again for other`() {
        known["sc:1700000002"] = st("x", Long.MAX_VALUE)
        // A live cached link is returned as it is, with no lookup.
        assertEquals("x", Streams.resolve("sc:1700000002", "", "", 0).url)
        known["sc:1700000002"] = st("x", 0)
        // In order: an expired cache entry resolves from its own source; a yt id resolves to a
        // SoundCloud substitute; sc with other=true resolves to a YouTube one; ne with other=true
        // resolves to its own id.
        assertEquals(listOf("sc:1700000002", "sc:1700000010", "yt:gH4rb0rNv01", "ne:2100006"), listOf(
            Streams.resolve("sc:1700000002", "", "", 0), Streams.resolve("yt:p4p3rM00nR0", "Paper Moon Radio", "Amber Vale", 298),
            Streams.resolve("sc:1700000001", "Glass Harbor", "Nova Lumen", 214, true), Streams.resolve("ne:2100006", "", "", 0, true)).map { it.from })
    }

    @Test fun `resolve prefers a substitute to a thin stream and falls back to it`() = assertEquals(listOf("yt:gH4rb0rNv01", "yt:f41ntS3maph"),
        listOf(Triple("Glass Harbor", "Nova Lumen", 214), Triple("Faint Semaphore", "Moth Relay", 163)).map { (t, a, d) -> known.clear(); Streams.resolve("yt:f41ntS3maph", t, a, d).from })

    @Test fun `save joins pieces in order and fetches ranges to the full length`() {
        val d = dir()
        for ((id, sec) in listOf("sc:1700000003" to 242, "sc:1700000004" to 176)) {
            // sc:1700000003 comes in pieces, as the ApiTest download test shows.
            val f = File(d, id); Streams.save(Streams.resolve(id, "", "", 0), f)
            // 2·sec·8000 + 44 bytes, for example 242 s gives 3,872,044, and the file must start
            // with RIFF.
            assertEquals("${2 * sec * 8000 + 44} RIFF", "${f.length()} ${f.readBytes().copyOf(4).decodeToString()}")
        }
    }

    @Test(timeout = 30000) fun `save refuses an empty or unreadable range and a short file, leaving no part`() {
        // empty sends 206 with a 0-0 Content-Range and no body, odd sends 206 with no range
        // header, and any other path sends 200 with 9 zero bytes.
        val srv = local { x ->
            when (x.requestURI.path) {
                "/empty" -> { x.responseHeaders.add("Content-Range", "bytes 0-0/99999"); x.sendResponseHeaders(206, -1) }
                "/odd" -> x.sendResponseHeaders(206, -1)
                else -> { x.sendResponseHeaders(200, 9); x.responseBody.write(ByteArray(9)) }
            }
        }
        val d = dir()
        try {
            // All three must throw IOException; their messages must appear in this order.
            assertEquals(listOf("Загрузка оборвалась", "Не понял ответ источника", "Источник не отдал звук"), listOf("empty", "odd", "short").map { p ->
                assertThrows(IOException::class.java) { Streams.save(st("http://127.0.0.1:${srv.address.port}/$p", 0), File(d, "a")) }.message })
            // The folder must still be empty, so no partial file may remain under any name.
            assertEquals(0, d.list()!!.size)
        } finally { srv.stop(0) }
    }

    @Test fun `download retries once from a substitute after a failed save`() {
        // Port 1 on the loopback address is expected to refuse, so saving the live cached link
        // fails and the retry must come from a substitute.
        known["sc:1700000008"] = st("http://127.0.0.1:1/", Long.MAX_VALUE)
        val f = File(dir(), "q")
        assertEquals("yt:qu13tEng1n8", Streams.download("sc:1700000008", "Quiet Engines", "Amber Vale", 265, f).from)
        // 2·265·8000 + 44 = 4,240,044 bytes, the substitute's full length.
        assertEquals(2L * 265 * 8000 + 44, f.length())
    }

    @Test fun `handles own routes and prefixes but leaves own=1 lyrics to the server`() = assertEquals(listOf(true, false, true, true, false, false),
        listOf("/api/lyrics?title=x", "/api/lyrics?own=1&title=x", "/api/artists/any", "/api/prepare/yt:x", "/api/searchx", "/api/library").map(Api::handles))

    @Test fun `search decodes its query, caps parameters, clamps the limit and answers an empty query itself`() = withStore { disk ->
        assertTrue("Copper Sky" in Api.get("/api/search?q=Copper%20Sky&source=netease&limit=7"))
        // limit=0 still returns one result, because the limit is clamped.
        assertEquals(1, JSONArray(Api.get("/api/search?q=kestrel&source=netease&limit=0")).length())
        // A file for an empty query's key holds [9], yet both queries answer [], so an empty query
        // never reads it; 200 encoded spaces before Copper also count as empty.
        disk("search:netease::20").writeText("[9]")
        assertEquals(listOf("[]", "[]"), listOf("%20", "%20".repeat(200) + "Copper").map { Api.get("/api/search?q=$it&source=netease") })
    }

    @Test fun `cached answers from memory, then a fresh file, refetches a stale one and keeps only what it may`() = withStore { disk ->
        val q = "/api/search?source=netease&limit=7&q="
        // A query that finds nothing leaves no cache file.
        Api.get(q + "Zzqx"); assertFalse(disk("search:netease:zzqx:7").exists())
        disk("search:netease:wire birds:7").writeText("[1]"); assertEquals("[1]", Api.get(q + "Wire%20Birds"))
        // An hour-old file counts as stale: the answer is fetched fresh and written over it.
        val k = disk("search:netease:night ferry:7"); k.writeText("[2]"); k.setLastModified(System.currentTimeMillis() - 3_600_000)
        val fresh = Api.get(q + "Night%20Ferry")
        assertTrue("Night Ferry" in fresh); assertEquals(fresh, k.readText())
        // The rewritten file is ignored because the answer now comes from memory.
        k.writeText("[3]"); assertEquals(fresh, Api.get(q + "Night%20Ferry"))
    }

    @Test fun `get refuses an unknown route and an unsupported import link`() = assertEquals(listOf("Неизвестный запрос", "Такая ссылка не поддерживается"),
        listOf("/api/nope", "/api/import/list?url=https%3A%2F%2Fexample.com%2Fsets%2Fx").map { p -> assertThrows(IllegalArgumentException::class.java) { Api.get(p) }.message })

    @Test fun `execute replaces headers, posts an empty body and turns 429 into a robot check`() {
        val srv = local { x ->
            val b = "${x.requestMethod} ${x.requestHeaders["User-Agent"]} ${x.requestHeaders["X"]} ${x.requestBody.readBytes().size}".toByteArray()
            x.sendResponseHeaders(if (x.requestURI.path == "/busy") 429 else 200, b.size.toLong()); x.responseBody.write(b)
        }
        val u = "http://127.0.0.1:${srv.address.port}/"
        try {
            // A POST with a null body sends 0 bytes, the given User-Agent arrives alone, and both
            // X values arrive.
            assertEquals("POST [A] [1, 2] 0", Http.execute(Request("POST", u, mapOf("User-Agent" to listOf("A"), "X" to listOf("1", "2")), null)).responseBody())
            // A 429 answer turns into ReCaptchaException.
            assertThrows(ReCaptchaException::class.java) { Http.execute(Request("GET", u + "busy", emptyMap(), null)) }
        } finally { srv.stop(0) }
    }

    @Test fun `url drops null values and enc writes spaces as %20`() =
        assertEquals("b?a=x%20y%2Bz%D1%91&k=1", url("b", "a" to "x y+zё", "n" to null, "k" to 1))

    @Test fun `source follows the id prefix`() = assertEquals("youtube soundcloud kuwo netease jamendo",
        listOf("yt", "sc", "kw", "ne", "dz").joinToString(" ") { Song("$it:1", "", "").source })
}
