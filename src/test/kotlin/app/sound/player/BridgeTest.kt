/*
 * Drives MainActivity's JavaScript bridge under Robolectric the way the page does, then checks the
 * replies and what they changed in the player, the widget, saved preferences and the WebView. Each
 * test builds a Host, which launches the activity bound to PlaybackService, and sends method names
 * with JSON arguments through call or ok. Replies arrive as window.__soundReply(id, ok, value)
 * scripts: ok returns the value text of a successful one, and a failure shows as ", false, " in
 * the raw reply. Pushed events such as state and link are read back from the scripts the app
 * evaluated.
 */
package app.sound.player

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.ViewGroup
import androidx.core.view.WindowCompat
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED
import androidx.media3.common.TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_ENABLED
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * Closes the Host each test opened, its activity and its service, whether the test passed or
     * failed, so no player outlives its test.
     */
    @get:Rule val ends = Host.Ends()
    /**
     * Two tracks by one artist in the page's track JSON; the same text feeds the queue, the
     * library body and the import match.
     */
    private val copper = """{"id":"ne:2100005","title":"Copper Sky","artist":"Kestrel Bay","duration":201}"""
    private val wire = """{"id":"ne:2100006","title":"Wire Birds","artist":"Kestrel Bay","duration":158}"""

    /**
     * Starts the queue and runs the main looper until the service's player reports isPlaying,
     * returning the host so it chains after Host(). With the defaults the request is
     * {"tracks":[copper,wire],"index":0}; if playback never starts, until throws after its 90 s
     * limit.
     */
    private fun Host.playing(index: Int = 0, vararg tracks: String = arrayOf(copper, wire)): Host {
        ok("player.setQueue", """{"tracks":[${tracks.joinToString(",")}],"index":$index}""")
        until { PlaybackService.current()?.takeIf { it.isPlaying } }
        return this
    }

    /**
     * Parses the player.state value; the tests read id, index, playing, tracks and position, the
     * last in seconds.
     */
    private fun Host.state() = JSONObject(ok("player.state"))

    @Test fun `app theme colours the root and the bar icons, and refuses a malformed colour`() {
        val host = Host()
        host.ok("app.theme", """{"background":"#FFFFFF","dark":false}""")
        val root = host.web.parent as ViewGroup
        // #FFFFFF arrives on the WebView's parent as an opaque white ColorDrawable, 0xFFFFFFFF.
        assertEquals(0xFFFFFFFF.toInt(), (root.background as ColorDrawable).color)
        // dark false means a light background, so the status bar is set to light appearance, with
        // dark icons.
        assertTrue(WindowCompat.getInsetsController(host.activity.get().window, root).isAppearanceLightStatusBars)
        // A colour that is not a hex value makes the whole call fail.
        assertTrue(host.call("app.theme", """{"background":"white-ish"}""").contains(", false, "))
    }

    @Test fun `queue plays with state events, and a missing track list fails`() {
        val host = Host().playing()
        // Twenty looper steps a second, 40 in all, so a position above 1 s shows that playback
        // really advanced.
        host.wait(2.0)
        val state = host.state()
        assertEquals("ne:2100005", state.getString("id"))
        assertTrue(state.getBoolean("playing") && state.getDouble("position") > 1)
        assertEquals(2, state.getJSONArray("tracks").length())
        // The app also pushed a state event naming the playing track.
        assertTrue(host.event("state")!!.contains("\"id\":\"ne:2100005\""))
        // player.update swaps the queue in place: one track given leaves one media item.
        host.ok("player.update", """{"tracks":[$copper],"index":0}""")
        assertEquals(1, PlaybackService.current()!!.mediaItemCount)
        // Without a tracks list, setQueue answers a failure.
        assertTrue(host.call("player.setQueue", "{}").contains(", false, "))
    }

    @Test fun `transport moves through the queue, seeks and pauses`() {
        val host = Host().playing()
        // From index 0 of two tracks, next lands on 1, and jump then returns to 0.
        host.ok("player.next")
        assertEquals(1, host.state().getInt("index"))
        host.ok("player.jump", """{"index":0}""")
        assertEquals(0, host.state().getInt("index"))
        host.ok("player.seek", """{"time":30}""")
        // Seek takes seconds; the position may already be past 30 by the time state is read.
        assertTrue(host.state().getDouble("position") >= 30)
        host.ok("player.prev")
        // Thirty seconds into the first track, prev keeps index 0.
        assertEquals(0, host.state().getInt("index"))
        host.ok("player.toggle")
        // Toggle on a playing player pauses it.
        assertFalse(host.state().getBoolean("playing"))
    }

    @Test fun `playback options reach the player`() {
        val host = Host().playing()
        host.ok("player.speed", """{"rate":1.5,"keepPitch":true}""")
        host.ok("player.repeat", """{"mode":"one"}""")
        val player = PlaybackService.current()!!
        assertEquals(1.5f, player.playbackParameters.speed)
        // A rate of 1.5 with keepPitch leaves pitch at 1, so only the speed changes.
        assertEquals(1f, player.playbackParameters.pitch)
        assertEquals(Player.REPEAT_MODE_ONE, player.repeatMode)
        host.ok("player.loop", """{"from":1,"to":2}""")
        host.wait(3.0)
        // The loop spans 1 s to 2 s; after 3 s of playback the position, in ms, is back inside
        // that span, with 100 ms of slack past its end.
        assertTrue(player.currentPosition in 1000..2100)
        // Empty arguments clear the loop before the sleep timer is set.
        host.ok("player.loop", "{}")
        host.ok("player.sleep", """{"seconds":2}""")
        host.wait(40.0)
        // Once the 2 s sleep timer has run out, the player no longer wants to play.
        assertFalse(player.playWhenReady)
    }

    @Test fun `sound effects are restored by the service and saved`() {
        // Saved before the Host starts, so the service finds a non-flat curve when it creates its
        // session.
        RuntimeEnvironment.getApplication().getSharedPreferences("effects", 0).edit().putString("bands", "6,0,0,0,0").commit()
        val host = Host()
        val player = host.service.get().sessions.single().player
        fun offload() = player.trackSelectionParameters.audioOffloadPreferences.audioOffloadMode
        assertEquals(AUDIO_OFFLOAD_MODE_DISABLED, offload()) // a saved curve needs the equaliser
        host.ok("player.effects", """{"bands":[0],"level":false}""")
        // One band given is stored as five values, the rest 0.0, in one comma-joined string.
        assertEquals("0.0,0.0,0.0,0.0,0.0", host.app.getSharedPreferences("effects", 0).getString("bands", null))
        // With a flat curve, offload is allowed again.
        assertEquals(AUDIO_OFFLOAD_MODE_ENABLED, offload())
    }

    @Test fun `on-device api answers its routes and refuses an unknown one`() {
        val host = Host()
        // The api route answers from the app itself; a search gives a JSON array of tracks.
        val found = JSONArray(host.ok("api", """{"path":"/api/search?q=copper&source=soundcloud"}"""))
        assertEquals("Copper Sky", found.getJSONObject(0).getString("title"))
        // An unknown path fails, with the app's error text as the value.
        assertTrue(host.call("api", """{"path":"/api/artists/everything"}""").endsWith("\"Неизвестный запрос\")"))
    }

    @Test fun `server calls need a key, which sign-in gives`() {
        val host = Host()
        // No key is stored at first, so auth.get answers false and a library read is refused with
        // the token message.
        assertEquals("false", host.ok("auth.get"))
        assertTrue(host.call("api", """{"path":"/api/library"}""").endsWith("\"Сервер не принял токен\")"))
        // ok returns the key as a JSON string, hence the trimmed quotes.
        val key = host.ok("you.authKey", """{"login":"Ann","password":"pw"}""").trim('"')
        val login = JSONObject().put("login", "ann").put("key", key).toString()
        // Logging in with that key, under the lower-case login, answers an object whose key field
        // is the bearer that auth.set stores.
        val bearer = JSONObject(host.ok("send", JSONObject().put("path", "/api/auth/login").put("body", login).toString())).getString("key")
        host.ok("auth.set", """{"key":"$bearer"}""")
        assertEquals("true", host.ok("auth.get"))
        // send posts a body to a server path; the library saved here is then read back through
        // api.
        host.ok("send", JSONObject().put("path", "/api/library").put("body", """{"liked":[$copper]}""").toString())
        assertTrue(host.ok("api", """{"path":"/api/library"}""").contains("Copper Sky"))
        // Import matching finds a track by its title, artist and duration.
        val matched = JSONObject(host.ok("send", """{"path":"/api/import/match","body":"{\"items\":[{\"title\":\"Wire Birds\",\"artist\":\"Kestrel Bay\",\"duration\":158}]}"}"""))
        assertEquals("Wire Birds", matched.getJSONArray("tracks").getJSONObject(0).getString("title"))
        // A body that is no JSON fails the call.
        host.ok("send", """{"path":"/api/library","body":"saved by hand"}""")
        // The send itself succeeds; the failure shows only when the saved text is read back as the
        // library.
        assertTrue(host.call("api", """{"path":"/api/library"}""").contains(", false, "))
    }

    @Test fun `yandex playlist is read, and a bad path refused`() {
        val host = Host()
        // A playlist path answers JSON with a title; a likes path is refused with the playlist
        // error text.
        assertTrue(host.ok("yandex.list", """{"path":"users/standin.listener/playlists/1003"}""").contains("\"title\""))
        assertTrue(host.call("yandex.list", """{"path":"users/x/likes"}""").endsWith("\"Плейлист не открылся\")"))
    }

    @Test fun `library file is saved whole and loaded back`() {
        val host = Host()
        // Before any save, the value is JSON null.
        assertEquals("null", host.ok("store.load"))
        host.ok("store.save", """{"data":"{\"liked\":[]}"}""")
        // The saved data is a string, so load answers it JSON-encoded: {"liked":[]} comes back in
        // quotes, with its inner quotes escaped.
        assertEquals("\"{\\\"liked\\\":[]}\"", host.ok("store.load"))
    }

    @Test fun `links reach the page, from launch, later and from the tile`() {
        // The launch intent carries an ACTION_VIEW link, as a tapped link would.
        val host = Host("soundyou://import?u=1")
        // The launch link waits for the page to fetch it; JSON encoding escapes each slash as \/.
        assertEquals("\"soundyou:\\/\\/import?u=1\"", host.ok("link.pending"))
        host.link("soundyou://x")
        // A link that arrives while the activity runs is pushed as a link event instead.
        assertTrue(host.event("link")!!.contains("soundyou:\\/\\/x"))
        host.tile()
        // The tile's PendingIntent reaches the activity, which passes its own listen link to the
        // page.
        assertTrue(host.event("link")!!.contains("soundyou:\\/\\/listen"))
    }

    @Test fun `device methods answer and the back press asks the page`() {
        val host = Host()
        assertTrue(host.ok("device.name").startsWith("\""))
        // device.name answers a JSON string, and net.unmetered a bare boolean.
        assertTrue(host.ok("net.unmetered") in listOf("true", "false"))
        host.ok("share.text", """{"text":"hi"}""")
        val chooser = shadowOf(host.app).nextStartedActivity
        // Sharing starts a chooser whose wrapped intent carries the text.
        assertEquals("hi", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        host.back()
        // Back is handed to the page's __soundBack hook, when it exists, as the last evaluated
        // script.
        assertEquals("!!(window.__soundBack && window.__soundBack())", Host.scripts.last())
        // A method the bridge does not know fails with its own text.
        assertTrue(host.call("no.such").endsWith("\"unknown method\")"))
    }

    @Test fun `widget shows the track and its buttons drive the player`() {
        val host = Host()
        // With nothing playing, the widget shows its placeholder, and a button press opens
        // MainActivity rather than driving a player.
        assertTrue(host.widget("next").startsWith("Ничего не играет"))
        assertEquals(MainActivity::class.java.name, host.opened!!.component!!.className)
        host.playing()
        // The widget's title, artist and toggle label, joined by |.
        assertTrue(host.widget().startsWith("Copper Sky | Kestrel Bay"))
        // next on the widget moves the queue to the second track.
        assertTrue(host.widget("next").startsWith("Wire Birds"))
        host.widget("toggle")
        assertFalse(PlaybackService.current()!!.playWhenReady)
    }

    @Test fun `the page is served at its address`() {
        val host = Host()
        // The WebView's client serves the bundled page from the assets domain.
        val client = shadowOf(host.web).webViewClient
        val page = client.shouldInterceptRequest(host.web, object : android.webkit.WebResourceRequest {
            override fun getUrl() = Uri.parse("https://appassets.androidplatform.net/assets/web/index.html")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertNotNull(page)
        // The served page must call through the SoundAndroid interface that Host drives.
        assertTrue(page!!.data.reader().readText().contains("SoundAndroid.call"))
    }
}
