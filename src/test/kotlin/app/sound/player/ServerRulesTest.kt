/* Rule tests for Server (codes, retries, allowed paths, Yandex paths, saving) and Core.kt's id pattern. */
package app.sound.player

import app.sound.stubs.StandIns
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class ServerRulesTest {
    /**
     * JUnit creates a new instance for each test, so this runs before every test.
     */
    init { StandIns.start() }

    @Test fun `objects keeps entries whose id is two letters, a colon and 1 to 64 safe characters`() {
        val ids = listOf("ne:1", "NE:1", "ne:", "ne:a b", "nee:1", "ne:" + "a".repeat(64), "ne:" + "a".repeat(65), "yt:A_b-9")
        // Of the ids, only these pass; an upper-case prefix, an empty rest, a space, a
        // three-letter prefix and 65 characters are rejected, and the string "x" and the object
        // without an id are dropped too.
        assertEquals(listOf("ne:1", "ne:" + "a".repeat(64), "yt:A_b-9"), JSONArray(ids.map { JSONObject().put("id", it) } + "x" + JSONObject()).objects().map { it.id() })
    }

    @Test fun `save fails for good on client errors but 429, may retry others, and removes its part file`() {
        val srv = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // The path gives the status code, for example /404 answers 404 and / answers 200,
            // always with the 3-byte body "abc".
            createContext("/") { x -> x.sendResponseHeaders(x.requestURI.path.drop(1).toIntOrNull() ?: 200, 3); x.responseBody.write("abc".toByteArray()); x.close() }
            start()
        }
        val u = "http://127.0.0.1:${srv.address.port}/"
        val d = Files.createTempDirectory("save").toFile()
        try {
            // 404, 451 and 401 come out as Permanent, each with its own message; 429 and 503 do
            // not, so the caller may try again.
            assertEquals(listOf("true Трек больше недоступен", "true Трек защищён DRM, выберите другую версию", "true Сервер не принял токен", "false Сервер ответил 429", "false Сервер ответил 503"),
                listOf(404, 451, 401, 429, 503).map { c -> assertThrows(IOException::class.java) { Server.save("$u$c", File(d, "f")) }.let { "${it is Server.Permanent} ${it.message}" } })
            // The destination is a non-empty directory, so the finished download cannot replace
            // it, and save fails with its own message.
            val dest = File(d, "d").apply { mkdir(); resolve("in").createNewFile() }
            assertEquals("Не удалось сохранить файл", assertThrows(IOException::class.java) { Server.save(u, dest) }.message)
            // The temporary file is the destination's name plus .part, and it must be gone after
            // the failure.
            assertFalse(File(d, "d.part").exists())
        } finally { srv.stop(0) }
    }

    @Test fun `get retries a network failure once but not the server's answer`() {
        // This call reaches the server, and the server's refusal of the token comes back as the
        // error without a retry.
        assertEquals("Сервер не принял токен", assertThrows(IOException::class.java) { Server.get("/api/library") }.message)
        // A proxy that refuses every tunnel makes each attempt a network failure, and counts them
        val n = AtomicInteger()
        val proxy = ServerSocket(0, 9, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) { runCatching { while (true) proxy.accept().use { n.incrementAndGet(); it.getOutputStream().write("HTTP/1.1 502 No\r\n\r\n".toByteArray()) } } }
        // Only https requests are sent through the proxy; an empty nonProxyHosts clears the
        // default exemption of local addresses.
        val props = mapOf("https.proxyHost" to "127.0.0.1", "https.proxyPort" to "${proxy.localPort}", "http.nonProxyHosts" to "")
        props.forEach { (k, v) -> System.setProperty(k, v) }
        try {
            assertTrue(assertThrows(IOException::class.java) { Server.get("/api/library") }.message!!.startsWith("Нет связи с сервером ("))
            // Two tunnels were asked for: the first attempt and one retry.
            assertEquals(2, n.get())
        } finally { props.keys.forEach { System.clearProperty(it) }; proxy.close() }
    }

    @Test fun `send takes only its own paths and puts the library`() {
        // A path outside send's own list is refused before any request.
        assertThrows(IllegalArgumentException::class.java) { Server.send("/api/other", "{}", "") }
        val key = Server::class.java.getDeclaredField("key").apply { isAccessible = true }
        val old = Server.key
        // Server.key is replaced by reflection with the key the login returns, and restored in
        // finally so later tests get the old one.
        key.set(null, JSONObject(Server.send("/api/auth/login", """{"login":"corerules","key":"k"}""", "")).getString("key"))
        try {
            Server.send("/api/library", """{"tracks":[1]}""", "")
            // The library that was put comes back unchanged from get.
            assertEquals("""{"tracks":[1]}""", Server.get("/api/library"))
        } finally { key.set(null, old) }
    }

    @Test fun `yandex opens only a user playlist or a playlist token`() {
        assertTrue(listOf("users/standin.listener/playlists/1003", "playlist/f3a9c2d1-standin").all { "Зимний вечер" in Server.yandex(it) })
        // Rejected here: an extra path segment, a short token, a space in the user name and a
        // 13-digit playlist number.
        for (p in listOf("users/standin.listener/playlists/1003/x", "playlist/f3a9c2d", "users/a b/playlists/1", "users/x/playlists/1234567890123"))
            assertThrows(IllegalArgumentException::class.java) { Server.yandex(p) }
    }
}
