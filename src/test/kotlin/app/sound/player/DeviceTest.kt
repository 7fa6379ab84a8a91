/* Tests of the device jobs through the bridge: Google sign-in, the QR scanner and the microphone, on their stand-ins. */
package app.sound.player

import android.Manifest.permission.RECORD_AUDIO
import app.sound.stubs.Microphone
import app.sound.stubs.Scanner
import app.sound.stubs.SignIn
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    @get:Rule val ends = Host.Ends()

    @Test fun `google sign-in answers the account's token, email and name, or says there is none`() {
        val host = Host()
        SignIn.account = null
        // A fresh Host numbers its first call 1, so the whole failure reply can be compared.
        assertEquals("window.__soundReply(1, false, \"Нет аккаунта Google на устройстве\")", host.call("google.signIn"))
        SignIn.account = "ada@standin.test" to "Ada"
        val me = JSONObject(host.ok("google.signIn"))
        assertEquals(listOf("standin-token-ada@standin.test", "ada@standin.test", "Ada"), listOf(me["token"], me["email"], me["name"]))
    }

    @Test fun `qr scan answers the code's text, and null when cancelled`() {
        val host = Host()
        Scanner.text = null
        // Cancelling answers JSON null; a scanned code comes back as a JSON string.
        assertEquals("null", host.ok("qr.scan"))
        Scanner.text = "STANDIN-QR-42"
        assertEquals("\"STANDIN-QR-42\"", host.ok("qr.scan"))
    }

    @Test fun `mic records with the permission, and without it asks and fails when denied`() {
        val host = Host()
        // With dialogs, the call returns as soon as RECORD_AUDIO is requested, before any reply.
        host.call("mic.record", dialogs = true)
        assertArrayEquals(arrayOf(RECORD_AUDIO), host.dialog!!.requestedPermissions)
        host.permit(false)
        // Denying lets call 1 finish with the microphone error.
        assertEquals("window.__soundReply(1, false, \"Нужен доступ к микрофону\")", host.until { Host.scripts.firstOrNull { it.startsWith("window.__soundReply(1,") } })
        shadowOf(host.app).grantPermissions(RECORD_AUDIO)
        val data = JSONArray("[" + host.ok("mic.record", "{\"seconds\":4}") + "]").getString(0)
        assertArrayEquals(Microphone.recording, Base64.getDecoder().decode(data))
    }
}
