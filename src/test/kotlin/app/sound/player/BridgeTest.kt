package app.sound.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    @Test fun `searches NetEase and plays two tracks`() {
        val host = Host()
        val found = host.ok("api", """{"path":"/api/search?q=a&source=netease"}""")
        println(found)
        val tracks = org.json.JSONArray(found)
        host.ok("player.setQueue", """{"tracks":[${tracks[0]},${tracks[1]}]}""")
        host.wait(3.0); println(host.ok("player.state")); host.wait(3.0)
        println(host.ok("player.state"))
        println(host.widget())
    }
}
