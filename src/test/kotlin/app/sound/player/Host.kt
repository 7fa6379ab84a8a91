/*
 * Plays Android's part for the app under Robolectric, for the tests and for Start alike: starts the
 * stand-ins, launches MainActivity (with a link, as a tapped soundyou:// link does), binds
 * PlaybackService for the activity's MediaController, and drives the page's bridge object as the
 * page does, keeping every script that the app evaluates in the WebView, and answers the system's
 * permission dialog. Page, Tile and Speaker are its shadows: the WebView keeps the scripts, the tile's
 * collapse sends its PendingIntent, and the audio output plays what it is given at the pace of the
 * host's clock. The start adds Activities and Toasts, which keep what Android shows beside the page.
 */
package app.sound.player

import android.app.Activity
import android.app.Instrumentation
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.service.quicksettings.TileService
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast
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
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.nio.ByteBuffer

class Host(link: String? = null) {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(PlaybackService::class.java).create().also { open = this }
    val activity = run {
        StandIns.start()
        scripts.clear()
        shown.clear()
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
    private var answered: ShadowActivity.PermissionsRequest? = null
    /** The permission request that nobody has answered yet: the system's dialog, open. */
    val dialog get() = shadowOf(activity.get()).lastRequestedPermission?.takeIf { it !== answered }

    /**
     * Calls the bridge as the page does and runs the main looper until that call's answer, or, with
     * dialogs, until the call opens a permission dialog (then "": the answer comes after it).
     */
    fun call(method: String, args: String = "{}", dialogs: Boolean = false): String {
        val id = ++ids
        val open = dialog
        bridge.javaClass.getMethod("call", Int::class.java, String::class.java, String::class.java)
            .invoke(bridge, id, method, args)
        return until {
            scripts.firstOrNull { it.startsWith("window.__soundReply($id,") }
                ?: dialog?.takeIf { dialogs && it !== open }?.let { "" }
        }
    }

    /**
     * Answers the open permission dialog as the person does: allowed permissions are granted, and
     * the dialog's activity returns the answer to the app, as Android's permission controller does.
     */
    fun permit(allow: Boolean) {
        val ask = checkNotNull(dialog) { "no permission dialog is open" }
        answered = ask
        if (allow) shadowOf(app).grantPermissions(*ask.requestedPermissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity.get()).receiveResult(
            app.packageManager.buildRequestPermissionsIntent(ask.requestedPermissions), Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, ask.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(ask.requestedPermissions.size) { result }),
        )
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

    /** Delivers to the activity what was started for it; other apps' activities (a chooser, a dialog) are passed over. */
    private fun deliver() = generateSequence { shadowOf(app).nextStartedActivity }
        .filter { it.component?.className == MainActivity::class.java.name }
        .forEach { opened = it; activity.newIntent(it) }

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

        /** What the person is shown, in order: the scripts, and with the start's shadows each activity and toast. */
        val shown: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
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
            shown += script
            super.evaluateJavascript(script, callback)
        }
    }

    /** Keeps each activity that the app starts: its class name, or else its action, and its text. */
    @Implements(Instrumentation::class)
    class Activities : ShadowInstrumentation() {
        private fun keep(intent: Intent) {
            val text = (intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: intent).getStringExtra(Intent.EXTRA_TEXT)
            shown += listOfNotNull("activity:", intent.component?.className ?: intent.action, text).joinToString(" ")
        }

        @Implementation
        override fun execStartActivity(
            who: Context?, thread: IBinder?, token: IBinder?, target: Activity?, intent: Intent, requestCode: Int, options: Bundle?,
        ) = super.execStartActivity(who, thread, token, target, intent, requestCode, options).also { keep(intent) }

        /** The form that an activity's own requests use, such as the permission dialog. */
        @Implementation
        override fun execStartActivity(
            who: Context?, thread: IBinder?, token: IBinder?, target: String?, intent: Intent, requestCode: Int, options: Bundle?,
        ) = super.execStartActivity(who, thread, token, target, intent, requestCode, options).also { keep(intent) }
    }

    /** Keeps the text of each toast shown. */
    @Implements(Toast::class)
    class Toasts : ShadowToast() {
        @Implementation
        override fun show() {
            super.show()
            shown += "toast: ${ShadowToast.getTextOfLatestToast()}"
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
