/*
 * Runs the on-device API (Api.get, Api.importMatch, Streams.download) and the Server calls against
 * the stand-ins, each job as MainActivity calls it. ServerTest signs in under Robolectric, since
 * Server.store needs a Context.
 */
package app.sound.core

import app.sound.player.Server
import app.sound.stubs.StandIns
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Each test sends Api.get a path and query the way the page does, so query values arrive
 * percent-encoded (%20 for a space, %2F for a slash, %3A for a colon), and the test parses the
 * JSON text that comes back.
 */
class ApiTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StandIns.start()
    }

    /**
     * Parses the answer as a JSON array and returns its objects in order; getJSONObject throws on
     * any element that is not an object, and that fails the test.
     */
    private fun list(path: String) = JSONArray(Api.get(path)).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /**
     * Gathers one string field from each object, keeping the order, so assertions can compare
     * whole ordered lists; getString throws when the key is missing.
     */
    private fun List<JSONObject>.all(key: String) = map { it.getString(key) }
    /**
     * Gives the empty string when work completes and the exception's message when it throws, so
     * callers can compare message text; an exception without a message gives null.
     */
    private fun message(work: () -> Unit) = try { work(); "" } catch (e: Exception) { e.message }

    @Test fun `SoundCloud search finds tracks by words of title and artist`() {
        // The query is one word from the title and one from the artist; exactly one id must come
        // back, and 242 is the song's duration in whole seconds.
        val found = list("/api/search?q=lumen%20lighthouse&source=soundcloud")
        assertEquals(listOf("sc:1700000003"), found.all("id"))
        assertEquals("Nova Lumen", found[0].getString("artist"))
        assertEquals(242, found[0].getInt("duration"))
    }

    @Test fun `related gives SoundCloud's other tracks`() {
        // The request names a track; the result must hold two other tracks and must not hold the
        // requested one, with no fixed order or count.
        val ids = list("/api/related?id=sc:1700000005").all("id")
        assertTrue(ids.toString(), "sc:1700000006" in ids && "sc:1700000001" in ids && "sc:1700000005" !in ids)
    }

    @Test fun `a SoundCloud set link gives its title and tracks`() {
        // The whole set link is percent-encoded as the url parameter; each item in the answer has
        // its own title and artist plus a nested track object.
        val set = JSONObject(Api.get("/api/import/list?url=https%3A%2F%2Fsoundcloud.com%2Fnova-lumen%2Fsets%2Fharbor-nights"))
        assertEquals("Harbor Nights", set.getString("title"))
        val items = (0 until set.getJSONArray("items").length()).map { set.getJSONArray("items").getJSONObject(it) }
        // The titles must come back in the set's order; SoundCloud.playlist keeps that order by
        // mapping its original track list, not the batch it fetches for untitled tracks.
        assertEquals(listOf("Glass Harbor", "Salt and Static", "Lighthouse Code", "Low Tide Letters", "Copper Sky"), items.all("title"))
        assertEquals("sc:1700000005", items[4].getJSONObject("track").getString("id"))
        assertEquals("Kestrel Bay", items[4].getString("artist"))
    }

    @Test fun `a SoundCloud track downloads whole and in pieces`() {
        // Each triple is an id, the length in seconds and whether its stream is expected to come
        // in pieces; both kinds must give a file of the same form.
        for ((id, seconds, pieces) in listOf(Triple("sc:1700000001", 214, false), Triple("sc:1700000003", 242, true))) {
            // createTempFile creates the file, so it is deleted at once and the download starts
            // with no target; deleteOnExit removes whatever the download writes.
            val file = File.createTempFile("track", ".audio").apply { delete(); deleteOnExit() }
            val stream = Streams.download(id, "", "", seconds, file)
            assertEquals(id, stream.from)
            assertEquals(pieces, stream.pieces.isNotEmpty())
            // The size is a 44-byte header plus 16000 bytes per second: 214 s gives 3,424,044
            // bytes and 242 s gives 3,872,044.
            assertEquals(44L + 16000 * seconds, file.length())
        }
    }

    @Test fun `searches YouTube and NetEase`() {
        assertEquals(listOf("yt:qu13tEng1n8"), list("/api/search?q=quiet%20engines&source=youtube").all("id"))
        val netease = list("/api/search?q=kestrel%20wire&source=netease")
        assertEquals(listOf("ne:2100006"), netease.all("id"))
        assertEquals("Wire Birds", netease[0].getString("title"))
    }

    @Test fun `prepare warms the track's link`() {
        // The id's colon is sent as %3A and the duration may be fractional; the answer is ok right
        // away, and the link shows up in Streams later, which is why the test polls.
        assertEquals("""{"ok":true}""", Api.get("/api/prepare/ne%3A2100011?title=x&duration=223.5"))
        // Reads the private known map of Streams by reflection; get(null) works because the
        // object's property is backed by a static field.
        val known = Streams::class.java.getDeclaredField("known").apply { isAccessible = true }.get(null) as Map<*, *>
        val end = System.currentTimeMillis() + 20_000
        // Checks every 50 ms for up to 20 seconds until the id is a key; if it never appears, the
        // assertion below fails.
        while ("ne:2100011" !in known && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue("ne:2100011" in known)
    }

    @Test fun `artist tracks are that artist's SoundCloud tracks`() {
        val found = list("/api/artist/tracks?name=Amber%20Vale")
        // Comparing as a set allows any number of tracks, but every one must credit exactly this
        // artist.
        assertEquals(setOf("Amber Vale"), found.all("artist").toSet())
        assertTrue(found.all("id").toString(), "sc:1700000008" in found.all("id"))
    }

    @Test fun `suggested artists come from Deezer`() {
        // A set comparison, so the order of the suggested artists does not matter.
        assertEquals(setOf("Кино", "Coldplay", "Daft Punk"), list("/api/artists/suggested").all("name").toSet())
    }

    @Test fun `artist search gives Deezer cards`() {
        val card = list("/api/artists/search?q=nova").single()
        assertEquals(4100101, card.getLong("id"))
        assertEquals("Nova Lumen", card.getString("name"))
        assertTrue(card.getString("picture").startsWith("https://"))
    }

    @Test fun `related artists by name come from Deezer`() {
        // A list comparison, so the order of the related artists must match too.
        assertEquals(listOf("Nova Lumen", "Полярная Тень"), list("/api/artists/related?name=Amber%20Vale").all("name"))
    }

    @Test fun `similar artists come from ListenBrainz scaled to the best`() {
        // limit=2 keeps the two best matches, and the first score must be exactly 1.0 because
        // scores are scaled to the best one.
        val found = list("/api/artists/similar?name=Kestrel%20Bay&limit=2")
        assertEquals(listOf("Nova Lumen", "Amber Vale"), found.all("name"))
        assertEquals(1.0, found[0].getDouble("score"), 0.0)
    }

    @Test fun `releases are the recent albums' tracks matched to sources`() {
        val found = list("/api/releases?name=Nova%20Lumen&days=30")
        assertEquals(setOf("Glass Harbor", "Salt and Static"), found.all("title").toSet())
        // Every released value must be a date written as four digits, two and two, separated by
        // hyphens.
        assertTrue(found.all("released").all { it.matches(Regex("\\d{4}-\\d\\d-\\d\\d")) })
    }

    @Test fun `cover comes from iTunes without video tags`() {
        // The title carries an (Official Video) tag that must not block the lookup; the answer's
        // cover field is compared whole.
        assertEquals("https://is1-ssl.mzstatic.com/image/thumb/Music/5200303/600x600bb.jpg",
            JSONObject(Api.get("/api/cover?title=Copper%20Sky%20(Official%20Video)&artist=Kestrel%20Bay")).getString("cover"))
    }

    @Test fun `lyrics come from each of the four providers`() {
        // Each query is one that a single provider answers; the answer must name that provider,
        // its plain text must start with the given line, and its synced text must not be empty.
        for ((query, provider, line) in listOf(
            Triple("title=Low%20Tide%20Letters&artist=Nova%20Lumen&duration=176", "LRCLIB", "Letters written in the sand"),
            Triple("title=Copper%20Sky&artist=Kestrel%20Bay&duration=201", "NetEase", "Copper sky above the wires"),
            Triple("title=Wire%20Birds&artist=Kestrel%20Bay&duration=158", "Kugou", "Wire birds are singing low"),
            Triple("title=Quiet%20Engines&artist=Amber%20Vale&duration=265", "QQ Music", "Quiet engines in the hall"),
        )) {
            val lyrics = JSONObject(Api.get("/api/lyrics?$query"))
            assertEquals(provider, lyrics.getString("provider"))
            assertTrue(lyrics.toString(), lyrics.getString("plain").startsWith(line) && lyrics.getString("synced").isNotEmpty())
        }
    }

    @Test fun `Spotify and Deezer links give their lists`() {
        // The si parameter stays raw in the link; when one item has several artists, they are
        // joined with a comma and a space.
        val spotify = JSONObject(Api.get("/api/import/list?url=https://open.spotify.com/playlist/5tAnd1nPl4yl1st0000001?si=x"))
        assertEquals("Late Trains", spotify.getString("title"))
        assertEquals("Kestrel Bay, Nova Lumen", spotify.getJSONArray("items").getJSONObject(0).getString("artist"))
        assertEquals(233, spotify.getJSONArray("items").getJSONObject(0).getInt("duration"))
        val deezer = JSONObject(Api.get("/api/import/list?url=https://www.deezer.com/fr/album/5200303"))
        assertEquals("Northern Wires", deezer.getString("title"))
        assertEquals(3, deezer.getJSONArray("items").length())
    }

    @Test fun `import match finds each track or null in its place`() {
        // importMatch takes the page's body of items (title, artist, duration) and returns tracks
        // at the same positions; an item with no match becomes JSON null in its slot.
        val tracks = JSONObject(Api.importMatch("""{"items":[{"title":"Снег на проводах","artist":"Полярная Тень","duration":223},
            {"title":"Nothing Like It","artist":"Nobody","duration":100}]}""")).getJSONArray("tracks")
        assertEquals("Снег на проводах", tracks.getJSONObject(0).getString("title"))
        assertTrue(tracks.isNull(1))
    }

    @Test fun `Server saves a file`() {
        val file = File.createTempFile("cover", ".png").apply { deleteOnExit() }
        Server.save("https://i1.sndcdn.com/artworks-1-large.jpg", file)
        // Bytes 1 to 3 of a PNG signature spell PNG, so the check looks at the content, not the
        // .jpg ending of the link.
        assertEquals("PNG", String(file.readBytes().copyOfRange(1, 4)))
    }

    @Test fun `Server reads a Yandex playlist`() {
        val list = JSONObject(Server.yandex("users/standin.listener/playlists/1003")).getJSONObject("result")
        assertEquals("Зимний вечер", list.getString("title"))
        assertEquals(3, list.getJSONArray("tracks").length())
    }

    @Test fun `an empty query, a foreign link and a refused key give the code's messages`() {
        // A query that is only a space gives an empty array rather than an error; the other two
        // calls must throw, and message() captures their text.
        assertEquals("[]", Api.get("/api/search?q=%20&source=youtube"))
        assertEquals("Такая ссылка не поддерживается", message { Api.get("/api/import/list?url=https://example.com/list/1") })
        // Server.get on the library path must throw with exactly this message.
        assertEquals("Сервер не принял токен", message { Server.get("/api/library") })
    }
}

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    @Test fun `signs in and keeps the library on the server`() {
        StandIns.start()
        // Logs in with a login and a key, with an empty third argument, and takes the new key from
        // the answer.
        val key = JSONObject(Server.send("/api/auth/login", """{"login":"apitest","key":"a1b2c3"}""", "")).getString("key")
        // The key must be stored before the library calls below.
        Server.store(RuntimeEnvironment.getApplication(), key)
        // Writes a library holding one track, then reads it back and expects that track first.
        assertEquals(true, JSONObject(Server.send("/api/library", """{"tracks":[{"id":"ne:2100005"}]}""", "s1")).getBoolean("ok"))
        assertEquals("ne:2100005", JSONObject(Server.get("/api/library")).getJSONArray("tracks").getJSONObject(0).getString("id"))
    }
}
