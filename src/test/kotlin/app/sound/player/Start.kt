/*
 * The start: runs the app in its host (Host, under Robolectric, with the stand-ins) and reads lines
 * from standard input. "METHOD {json}" goes to the page's bridge; "link URL", "widget
 * [prev|toggle|next]", "tile", "back", "wait SECONDS" and "quit" play the rest of the host's part;
 * "scan TEXT" holds a code with that text up to the scanner stand-in (none cancels the scan), and
 * "allow" or "deny" answers the permission dialog that a call waits on, while lines go on being read.
 * Every script that the app evaluates in the WebView is printed, one line each, in order with each
 * activity that it starts ("activity: ...") and each toast ("toast: ...").
 */
package app.sound.player

import app.sound.stubs.Scanner
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Host.Activities::class, Host.Toasts::class])
class Start {
    @Test fun run() {
        val host = Host(System.getProperty("start.link").orEmpty().ifEmpty { null })
        var shown = 0
        fun show() = synchronized(Host.shown) { while (shown < Host.shown.size) println(Host.shown[shown++]) }
        host.until { true }
        show()
        while (true) {
            val line = readLine()?.trim() ?: break
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            if (word == "quit") break
            runCatching {
                when (word) {
                    "" -> Unit
                    "link" -> host.link(rest)
                    "widget" -> println(host.widget(rest.ifEmpty { null }))
                    "tile" -> host.tile()
                    "back" -> host.back()
                    "wait" -> host.wait(rest.toDouble())
                    "scan" -> Scanner.text = rest.ifEmpty { null }
                    "allow", "deny" -> host.permit(word == "allow")
                    else -> host.call(word, rest.ifEmpty { "{}" }, dialogs = true)
                }
                host.until { true }
            }.onFailure { println("! ${it.message}") }
            show()
        }
    }
}
