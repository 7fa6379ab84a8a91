/* Music and Offline through the bridge under Host: one test per job. */
package app.sound.player

import android.media.MediaFormat
import android.net.Uri
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import app.sound.core.Streams
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    /**
     * Held as a JUnit rule around every test; each test still builds its own Host.
     */
    @get:Rule val ends = Host.Ends()
    /**
     * Track JSON in the shape the page sends: a source-prefixed id, title, artist, duration in
     * seconds and a cover, which the download test shows is saved beside the audio as a .jpg file.
     */
    private val copper = """{"id":"ne:2100005","title":"Copper Sky","artist":"Kestrel Bay","duration":201,"cover":"https://p1.music.126.net/stand1n/2100005.jpg"}"""
    private val wire = """{"id":"ne:2100006","title":"Wire Birds","artist":"Kestrel Bay","duration":158,"cover":"https://p1.music.126.net/stand1n/2100006.jpg"}"""

    /**
     * Event scripts look like window.__sound && window.__sound("offline", {...}), so the JSON is
     * the text after the event name and its comma, minus the closing parenthesis; this gives null
     * while Host has no offline event.
     */
    private fun Host.offline() = event("offline")?.let { JSONObject(it.substringAfter("\"offline\", ").removeSuffix(")")) }

    private fun Host.download(vararg tracks: String): JSONArray {
        tracks.forEach { ok("offline.download", """{"track":$it}""") }
        // Polls until the offline event lists exactly as many tracks as were asked for, then
        // returns that array; a track that never finishes keeps the poll waiting.
        return until { offline()?.getJSONArray("tracks")?.takeIf { it.length() == tracks.size } }
    }

    // player.state until playing past 1 s; then the service's player
    private fun Host.playing(): Player {
        // A "null" state means nothing is loaded yet; requiring playing with a position over one
        // second shows that audio really advances, not just that the player was prepared.
        until { ok("player.state").takeIf { it != "null" }?.let(::JSONObject)?.takeIf { it.getBoolean("playing") && it.getDouble("position") > 1 } }
        return PlaybackService.current()!!
    }

    /**
     * The URI the queue item carries, before Music.resolveDataSpec turns it into the address that
     * is actually read.
     */
    private fun Player.uri() = currentMediaItem!!.localConfiguration!!.uri

    /**
     * Resolving the playing item's URI must give the same URL and User-Agent header that
     * Streams.resolve gives for the same id, title, artist and duration.
     */
    @Test fun `plays a queued sound track from the stream Streams resolved`() {
        val host = Host()
        host.ok("player.setQueue", """{"tracks":[$copper]}""")
        val spec = Music.resolveDataSpec(DataSpec(host.playing().uri()))
        val stream = Streams.resolve("ne:2100005", "Copper Sky", "Kestrel Bay", 201)
        assertEquals(stream.url, spec.uri.toString())
        assertEquals(stream.agent, spec.httpRequestHeaders["User-Agent"])
    }

    @Test fun `other=1 resolves again from a substitute`() {
        val host = Host()
        val uri = Offline.of(host.app).mediaItem(JSONObject(copper)).localConfiguration!!.uri
        assertEquals("m701.music.126.net", Music.resolveDataSpec(DataSpec(uri)).uri.host)
        // Adding other=1 to the same item URI must make the resolver choose a different stream,
        // seen here in a different host and an id query parameter.
        val other = uri.buildUpon().appendQueryParameter("other", "1").build()
        assertEquals("c0pp3rSkyK5", Music.resolveDataSpec(DataSpec(other)).uri.getQueryParameter("id"))
    }

    @Test fun `fetches the next track ahead into a file the resolver uses`() {
        val host = Host()
        host.ok("player.setQueue", """{"tracks":[$copper,$wire]}""")
        // With two tracks queued, the service fetches the second one ahead; Music.local returns
        // its file once that exists, and that item then resolves to the file instead of the
        // network.
        val file = host.until { Music.local("ne:2100006") }
        val next = PlaybackService.current()!!.getMediaItemAt(1).localConfiguration!!.uri
        assertEquals(Uri.fromFile(file), Music.resolveDataSpec(DataSpec(next)).uri)
    }

    @Test fun `measures a full-scale 1 kHz sine at -3 LUFS`() {
        val app = RuntimeEnvironment.getApplication()
        Music.start(app)
        val pcm = ByteBuffer.allocate(288_000).order(ByteOrder.LITTLE_ENDIAN)
        // 144,000 16-bit samples fill the 288,000 bytes, which is 3 s at 48 kHz; 48 samples per
        // cycle gives 1 kHz, and a full-scale sine has an RMS of 1/√2, about -3.01 dB, the value
        // expected below.
        repeat(144_000) { pcm.putShort((32767 * sin(2 * PI * it / 48)).toInt().toShort()) }
        val file = File(app.cacheDir, "sine.wav")
        // The PCM is registered with the extractor shadow under the file's path, so nothing is
        // written to the file itself.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), MediaFormat.createAudioFormat("audio/raw", 48000, 1), pcm.array())
        val lufs = Music.measure("sine", file)!!
        assertEquals(-3.01f, lufs, 0.5f)
        // measure also stores its result, which Music.lufs then returns for the same name.
        assertEquals(lufs, Music.lufs("sine"))
    }

    @Test fun `downloads two tracks and lists both`() {
        val host = Host()
        val tracks = host.download(copper, wire)
        // Files are named after the id with the colon replaced, so ne:2100005 becomes
        // ne_2100005.audio, listed in the order they were asked for.
        assertEquals(listOf("/offline/ne_2100005.audio", "/offline/ne_2100006.audio"), (0..1).map { tracks.getJSONObject(it).getString("file") })
        assertEquals(setOf("ne_2100005.audio", "ne_2100005.jpg", "ne_2100006.audio", "ne_2100006.jpg"), Offline.of(host.app).dir.list()!!.toSet())
    }

    @Test fun `plays a downloaded track from its file`() {
        val host = Host()
        host.download(copper)
        host.ok("player.setQueue", """{"tracks":[$copper]}""")
        // Once downloaded, the track is played from a file: URI rather than fetched again.
        assertEquals("file", host.playing().uri().scheme)
    }

    @Test fun `removes a downloaded track and its files`() {
        val host = Host()
        host.download(copper)
        host.ok("offline.remove", """{"id":"ne:2100005"}""")
        // Removing the only track leaves both the finished and the waiting lists empty, and
        // deletes its audio and cover files.
        assertEquals("""{"tracks":[],"waiting":[]}""", host.offline().toString())
        assertEquals(0, Offline.of(host.app).dir.list()!!.size)
    }

    @Test fun `completes an unfinished download after the next start`() {
        // Writing offline.json before Host starts stands in for a download left unfinished; the
        // new start must complete it, so the event ends up with one track.
        File(RuntimeEnvironment.getApplication().filesDir, "offline.json").writeText("[$copper]")
        val host = Host()
        host.until { host.offline()?.getJSONArray("tracks")?.takeIf { it.length() == 1 } }
    }

    @Test fun `a failing track raises an error event with its message`() {
        val host = Host()
        host.ok("offline.download", """{"track":{"id":"ne:2100002","title":"Соль","artist":"Nova Lumen","duration":187}}""")
        // The download is refused, and the refusal's message reaches the page as an error event
        // instead of an offline entry.
        assertEquals("""window.__sound && window.__sound("error", {"message":"На NetEase эта песня платная"})""", host.until { host.event("error") })
    }

    @Test fun `answers lyrics from the stored file when the request fails`() {
        val host = Host()
        val q = "id=ne:2100005&title=Copper%20Sky&artist=Kestrel%20Bay&duration=201"
        val fresh = host.ok("api", """{"path":"/api/lyrics?$q"}""")
        // The first request's answer is the reference; the own=1 request must return the same
        // text.
        assertEquals(fresh, host.ok("api", """{"path":"/api/lyrics?own=1&$q"}"""))
    }
}
