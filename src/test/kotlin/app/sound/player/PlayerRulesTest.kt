/*
 * Rule tests of PlaybackService and MainActivity in their host: recover's escalation on tracks the
 * stand-ins refuse and on one that a local server holds buffering, the crossfade and sleep gains on
 * the player's volume, the equaliser's bands (through Eq, a stand-in for the system Equalizer that
 * reports its bands and keeps their levels), commands sent before the controller connects,
 * player.ticks' bounds, you.authKey against javax.crypto's PBKDF2 (worked out off the main thread),
 * and store.save replacing the library.
 */
package app.sound.player

import android.media.audiofx.Equalizer
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.WebView
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.HexFormat
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEqualizer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    @get:Rule val ends = Host.Ends()
    /**
     * A getter, so each use reads the service's current player; !! fails the test if no service is
     * running.
     */
    private val player get() = PlaybackService.current()!!
    private fun track(id: String, title: String) = """{"id":"$id","title":"$title","artist":"Nobody","duration":201}"""
    /**
     * play defaults to true; the early-commands test passes false so that its toggle is what
     * starts playback.
     */
    private fun queue(vararg tracks: String, play: Boolean = true) = """{"tracks":[${tracks.joinToString(",")}],"play":$play}"""
    /**
     * takeIf turns false into null, so until keeps polling until the service exists and reports
     * that it is playing.
     */
    private fun Host.playing() = until { PlaybackService.current()?.isPlaying?.takeIf { it } }

    @Test fun `recover prepares again, asks for other=1, skips, and stops after four dead tracks`() {
        val host = Host()
        val dead = listOf("ne:2100002", "yt:p4p3rM00nR0", "sc:1700000009", "ne:2109999").mapIndexed { i, id -> track(id, "Zz $i") }
        host.ok("player.setQueue", queue(*dead.toTypedArray(), track("ne:2100005", "Copper Sky")))
        // A two-minute deadline ends the poll even if fewer than four toasts arrive; the
        // assertions below then report the real count.
        val end = SystemClock.uptimeMillis() + 120_000
        host.until(900) { (ShadowToast.shownToastCount() == 4 || SystemClock.uptimeMillis() > end).takeIf { it } }
        // The extra 20 s shows that recover gave up: no fifth toast appears, and playback does not
        // move on to the good track.
        host.wait(20.0)
        assertEquals(4, ShadowToast.shownToastCount())
        assertEquals("Не удалось включить «Zz 3»", ShadowToast.getTextOfLatestToast())
        assertEquals(3, player.currentMediaItemIndex)
        // Each dead track was retried with other=1 before being skipped; the fifth track is never
        // reached, so its URI keeps no such parameter.
        assertEquals(listOf("1", "1", "1", "1", null), (0..4).map { player.getMediaItemAt(it).localConfiguration!!.uri.getQueryParameter("other") })
    }

    @Test fun `a track stuck buffering is loaded anew, then skipped`() {
        val host = Host()
        val asked = AtomicInteger()
        // Sends a byte every half second: never an error, never enough to play.
        val held = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // One byte every 500 ms for up to 300 s; stopping the server makes the write throw,
            // and runCatching absorbs that.
            createContext("/") { x -> asked.incrementAndGet(); x.sendResponseHeaders(200, 0); runCatching { repeat(600) { x.responseBody.apply { write(0); flush() }; Thread.sleep(500) } } }
            executor = Executors.newCachedThreadPool()
            start()
        }
        // Works on the session's player directly, bypassing the page's queue, so an item can point
        // at the local server.
        val exo = host.service.get().sessions.single().player
        val stuck = MediaItem.Builder().setMediaId("held").setUri("http://127.0.0.1:${held.address.port}/a")
            .setMediaMetadata(MediaMetadata.Builder().setTitle("Held").build()).build()
        // The second item is a playable track, so the skip has somewhere to go.
        exo.setMediaItems(listOf(stuck, Offline.of(host.app).mediaItem(JSONObject(track("ne:2100005", "Copper Sky")))))
        exo.prepare()
        exo.play()
        host.wait(45.0)
        held.stop(0)
        // Two requests: the first load and one reload, after which the stuck track is skipped
        // rather than loaded a third time.
        assertEquals(2, asked.get())
        assertEquals("Не удалось включить «Held»", ShadowToast.getTextOfLatestToast())
        assertEquals(1, exo.currentMediaItemIndex)
    }

    @Test fun `crossfade raises the start and lowers the end, sleep fades out then pauses at full volume`() {
        val host = Host()
        host.ok("player.setQueue", queue(track("ne:2100005", "Copper Sky")))
        host.ok("player.fade", """{"seconds":6}""")
        host.playing()
        host.wait(0.6)
        // The fade-in starts at a gain of 0.15 and reaches 1 after 2.5 s; at 600 ms that is 0.15 +
        // 0.85 × 0.24, about 0.35.
        assertEquals(0.15 + 0.85 * player.currentPosition / 2500, player.volume.toDouble(), 0.06)
        host.ok("player.seek", """{"time":196}""")
        host.wait(1.0)
        // Within the last 6 s the gain is the remaining time over 6 s; at 197 s into a 201 s
        // track, that is 4000/6000, about 0.67.
        assertEquals((player.duration - player.currentPosition) / 6000.0, player.volume.toDouble(), 0.04)
        // Crossfade is turned off, so from here only the sleep fade changes the volume.
        host.ok("player.fade", """{"seconds":0}""")
        host.ok("player.seek", """{"time":20}""")
        host.ok("player.sleep", """{"seconds":30}""")
        val start = SystemClock.uptimeMillis()
        host.wait(2.75)
        // After 2.75 s of the 30 s sleep, the gain is expected at six steps of 0.017 below full,
        // about 0.898.
        assertEquals(1 - 0.017 * 6, player.volume.toDouble(), 0.005)
        host.until { (!player.playWhenReady).takeIf { it } }
        // Playback pauses about 29 s after the sleep was set, one second before the 30 s asked
        // for, and the volume is set back to 1 for the next play.
        assertEquals(29_000.0, (SystemClock.uptimeMillis() - start).toDouble(), 300.0)
        assertEquals(1f, player.volume)
    }

    @Config(shadows = [Eq::class])
    @Test fun `player effects pads the bands to five and the equaliser interpolates them`() {
        Host().ok("player.effects", """{"bands":[1,2,0,6]}""")
        // Four bands are padded with 0 to [1,2,0,6,0]; the first two become 100 and 200 millibels
        // at the device's lowest centres, the middle two are interpolated at 1.8 kHz and 9 kHz,
        // and the last is 0.
        assertEquals(listOf(100, 200, 297, 195, 0), Eq.levels)
        PlaybackService.effects(FloatArray(5), true)
    }

    @Test fun `commands sent before the controller connects run once, in order`() {
        val host = Host()
        val early = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // The WebView is the first child of the first child of the activity's content view.
        val web = (early.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView
        val bridge = shadowOf(web).getJavascriptInterface("SoundAndroid") as MainActivity.Bridge
        bridge.call(101, "player.setQueue", queue(track("ne:2100005", "Copper Sky"), play = false))
        bridge.call(102, "player.toggle", "{}")
        bridge.call(103, "player.state", "{}")
        // Replies have the form window.__soundReply(id, true, json); the reply to the state
        // request is the one awaited.
        val state = host.until { Host.scripts.firstOrNull { it.startsWith("window.__soundReply(103,") } }
        // The extra second gives a duplicate reply time to appear, so the count below can catch
        // it.
        host.wait(1.0)
        assertEquals(1, Host.scripts.count { it.startsWith("window.__soundReply(103,") })
        // Playing is true although the queue was set with play=false, so toggle ran after
        // setQueue.
        assertTrue(JSONObject(state.substringAfter(", true, ").removeSuffix(")")).getBoolean("playing"))
    }

    @Test fun `player ticks keeps the period between 250 ms and 10 s`() {
        val host = Host()
        host.ok("player.setQueue", queue(track("ne:2100005", "Copper Sky")))
        host.playing()
        host.wait(2.0)
        fun ticks(ms: Int, seconds: Double): Int {
            host.ok("player.ticks", """{"ms":$ms}""")
            val states = { Host.scripts.count { it.startsWith("window.__sound && window.__sound(\"state\"") } }
            val before = states()
            host.wait(seconds)
            return states() - before
        }
        // 100 ms is raised to the 250 ms floor, giving about 8 state events in 2 s.
        val fast = ticks(100, 2.0)
        // 60 s is lowered to the 10 s ceiling, giving one state event in 12 s.
        val slow = ticks(60_000, 12.0)
        assertEquals(8.0, fast.toDouble(), 2.0)
        assertEquals(1, slow)
    }

    @Test fun `you authKey is PBKDF2-HMAC-SHA256 of the NFKC password with the lowercased login, off the main thread`() {
        val spec = PBEKeySpec("fi Пароль".toCharArray(), "hub-auth|anna@mail.ru".toByteArray(), 200_000, 256)
        // The expected key: NFKC turns the ligature into plain "fi", and the salt is a fixed
        // prefix joined to the lowercased login; the key is 200,000 rounds and 256 bits, written
        // in hex.
        val expected = HexFormat.of().formatHex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded)
        val host = Host()
        val bridge = shadowOf(host.web).getJavascriptInterface("SoundAndroid") as MainActivity.Bridge
        bridge.call(101, "you.authKey", """{"login":"Anna@Mail.RU","password":"ﬁ Пароль"}""")
        // Sent after the key request; its reply must come back first, as checked below.
        bridge.call(102, "device.name", "{}")
        val key = host.until { Host.scripts.firstOrNull { it.startsWith("window.__soundReply(101,") } }
        assertEquals("window.__soundReply(101, true, \"$expected\")", key)
        // The page is answered while the key is worked out.
        assertTrue(Host.scripts.indexOfFirst { it.startsWith("window.__soundReply(102,") } in 0 until Host.scripts.indexOf(key))
    }

    @Test fun `store save replaces the whole library`() {
        val host = Host()
        host.ok("store.save", """{"data":"[1,2,3,4,5,6,7,8,9]"}""")
        host.ok("store.save", """{"data":"[]"}""")
        // If saves were merged, the nine items would remain; load gives the stored text back as a
        // JSON string, hence the extra quotes.
        assertEquals("\"[]\"", host.ok("store.load"))
    }

    /** The system equaliser, as a device with five bands at these centres would have it. */
    @Implements(Equalizer::class)
    class Eq : ShadowEqualizer() {
        /**
         * ±1500 millibels, that is ±15 dB.
         */
        @Implementation fun getBandLevelRange() = shortArrayOf(-1500, 1500)
        /**
         * Centres are in Hz and multiplied by 1000, because Equalizer reports them in milliHertz.
         */
        @Implementation fun getCenterFreq(band: Short) = intArrayOf(30, 230, 1_800, 9_000, 16_000)[band.toInt()] * 1000
        @Implementation fun setBandLevel(band: Short, level: Short) { levels[band.toInt()] = level.toInt() }

        /**
         * Shared by every Eq instance for the whole JVM; -1 marks a band that has not been set.
         */
        companion object { val levels = MutableList(5) { -1 } }
    }
}
