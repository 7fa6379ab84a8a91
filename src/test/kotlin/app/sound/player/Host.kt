/*
 * Plays Android's part for the app under Robolectric, for the tests and for Start alike: starts the
 * stand-ins, launches MainActivity (with a link, as a tapped soundyou:// link does), binds
 * PlaybackService for the activity's MediaController, and drives the page's bridge object as the
 * page does, keeping every script that the app evaluates in the WebView. Page, Tile and Speaker are
 * its shadows: the WebView keeps the scripts, the tile's collapse sends its PendingIntent, and the
 * audio output plays what it is given at the pace of the host's clock.
 */
package app.sound.player

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import android.service.quicksettings.TileService
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import androidx.media3.session.MediaSessionService
import app.sound.stubs.StandIns
import java.time.Duration
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowWebView
import java.nio.ByteBuffer

class Host(link: String? = null) {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(PlaybackService::class.java).create().also { open = this }
    val activity = run {
        StandIns.start()
        scripts.clear()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        Robolectric.buildActivity(MainActivity::class.java, view(link)).setup()
    }
    val web = (activity.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView
    private val bridge = shadowOf(web).getJavascriptInterface("SoundAndroid")
    private var ids = 0
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private var widget = 0
    /** The last activity intent that the widget or the tile started, delivered to the activity. */
    var opened: Intent? = null

    /** Calls the bridge as the page does and runs the main looper until that call's answer. */
    fun call(method: String, args: String = "{}"): String {
        val id = ++ids
        bridge.javaClass.getMethod("call", Int::class.java, String::class.java, String::class.java)
            .invoke(bridge, id, method, args)
        return until { scripts.firstOrNull { it.startsWith("window.__soundReply($id,") } }
    }

    /** The value of a successful answer, as JSON text. */
    fun ok(method: String, args: String = "{}"): String {
        val reply = call(method, args)
        check(reply.startsWith("window.__soundReply($ids, true, ")) { reply }
        return reply.substringAfter(", true, ").removeSuffix(")")
    }

    /** Runs the main looper, moving the clock 10 ms at a time, until check gives something. */
    fun <T> until(seconds: Int = 90, check: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            check()?.let { return it }
            check(System.currentTimeMillis() < end) { "no answer in $seconds s" }
            Thread.sleep(5)
        }
    }

    /** Lets the player run for that long on the host's clock. */
    fun wait(seconds: Double) = repeat((seconds * 20).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(15)
    }

    fun event(name: String) = scripts.lastOrNull { it.startsWith("window.__sound && window.__sound(\"$name\"") }

    fun link(url: String) = activity.newIntent(view(url))

    fun tile() {
        Robolectric.buildService(ListenTile::class.java).create().get().onClick()
        deliver()
    }

    private fun deliver() = shadowOf(app).nextStartedActivity?.let { opened = it; activity.newIntent(it) }

    fun close() {
        activity.pause().stop().destroy()
        service.destroy()
    }

    fun back() = activity.get().onBackPressedDispatcher.onBackPressed()

    /** What the placed widget shows, after pressing its button when one is named. */
    fun widget(button: String? = null): String {
        if (widget == 0) widget = widgets.createWidget(PlayerWidget::class.java, R.layout.player_widget)
        val root = widgets.getViewFor(widget)
        if (button != null) {
            root.findViewById<TextView>(app.resources.getIdentifier(button, "id", app.packageName)).performClick()
            until { true }
            deliver()
        }
        return listOf(R.id.title, R.id.artist, R.id.toggle)
            .joinToString(" | ") { widgets.getViewFor(widget).findViewById<TextView>(it).text }
    }

    private fun view(link: String?) = Intent(app, MainActivity::class.java)
        .apply { if (link != null) setAction(Intent.ACTION_VIEW).data = Uri.parse(link) }

    companion object {
        private var open: Host? = null

        /** Every script that the app evaluated in the WebView, in order. */
        val scripts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    }

    /** Ends the test's app, as Android would end the process: `@get:Rule val ends = Host.Ends()`. */
    class Ends : TestWatcher() {
        override fun finished(description: Description) {
            open?.close()
            open = null
        }
    }

    @Implements(WebView::class)
    class Page : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts += script
            super.evaluateJavascript(script, callback)
        }
    }

    @Implements(TileService::class)
    class Tile {
        @Implementation
        fun startActivityAndCollapse(pending: PendingIntent) = pending.send()
    }

    @Implements(AudioTrack::class)
    class Speaker : ShadowAudioTrack() {
        @RealObject lateinit var track: AudioTrack
        private var bytes = 0L
        private var played = 0L
        private var since = -1L

        private fun frames(n: Int) = n.also { if (it > 0) bytes += it }

        @Implementation
        override fun native_write_byte(data: ByteArray, offset: Int, size: Int, format: Int, blocking: Boolean) =
            frames(super.native_write_byte(data, offset, size, format, blocking))

        @Implementation
        override fun native_write_native_bytes(data: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean) =
            frames(super.native_write_native_bytes(data, position, size, format, blocking))

        @Implementation
        override fun play() { super.play(); if (since < 0) since = SystemClock.uptimeMillis() }

        @Implementation
        protected fun native_pause() { played = heard(); since = -1 }

        @Implementation
        override fun flush() { super.flush(); bytes = 0; played = 0; if (since >= 0) since = SystemClock.uptimeMillis() }

        /** Frames heard: as many as the clock allows, never more than were written. */
        private fun heard(): Long {
            val frame = track.channelCount * when (track.audioFormat) { AudioFormat.ENCODING_PCM_FLOAT -> 4; AudioFormat.ENCODING_PCM_8BIT -> 1; else -> 2 }
            val time = if (since < 0) 0 else (SystemClock.uptimeMillis() - since) * track.sampleRate / 1000
            return minOf(bytes / frame, played + time)
        }

        @Implementation
        override fun getPlaybackHeadPosition() = heard().toInt()
    }
}
