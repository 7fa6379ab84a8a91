/*
 * Handles all HTTP traffic with the app's server. A bearer key is loaded from or saved to private
 * preferences, and every connection to the base address carries it. get reads API responses and
 * retries once after a network failure. send writes bodies to a fixed list of paths, save streams
 * a file through a .part file, and yandex reads a playlist from an outside API without the key.
 * explain turns server codes into messages, and get uses the start of those messages to decide
 * whether to retry.
 */
package app.sound.player

import android.content.Context
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Общий канал с нашим сервером: один адрес, одна авторизация. */
object Server {
    private val BASE = System.getProperty("sound.server", "https://203.0.113.1:8787")

    /**
     * Shared pools for callers: four threads, two threads, and an unbounded cached pool that grows
     * on demand.
     */
    val io: ExecutorService = Executors.newFixedThreadPool(4)
    val downloads: ExecutorService = Executors.newFixedThreadPool(2)
    val waiting: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Volatile so a key written by store on one thread is seen by requests on pool threads; it
     * changes only through load and store.
     */
    @Volatile var key = ""
        private set

    /** Вызывается при каждой записи ключа. */
    var onKey: () -> Unit = {}

    /**
     * A missing entry becomes an empty string, and unlike store this does not call onKey.
     */
    fun load(context: Context) {
        key = context.getSharedPreferences("access", Context.MODE_PRIVATE)
            .getString("key", "").orEmpty()
    }

    /**
     * apply persists asynchronously, so the in-memory key is set straight after and requests use
     * it at once; onKey runs only after the new value is visible.
     */
    fun store(context: Context, value: String) {
        context.getSharedPreferences("access", Context.MODE_PRIVATE).edit()
            .putString("key", value).apply()
        key = value
        onKey()
    }

    /**
     * Built on every read, so it always reflects the current key.
     */
    val auth: Map<String, String> get() = mapOf("Authorization" to "Bearer $key")

    /**
     * Only URLs under the base address get the key and have redirects turned off; other URLs get
     * neither and follow redirects by the connection's default.
     */
    private fun open(url: String): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        // 15 seconds to connect, 3 minutes between reads.
        c.connectTimeout = 15000
        c.readTimeout = 180000
        // Заголовки уезжают только туда, куда мы сами ходим:
        // редирект с серверной ссылки уводит ключ адресу, выбранному этой же ссылкой
        if (url.startsWith("$BASE/")) {
            c.instanceFollowRedirects = false
            for ((k, v) in auth) c.setRequestProperty(k, v)
        }
        return c
    }

    private fun explain(code: Int) = when (code) {
        401 -> "Сервер не принял токен"
        451 -> "Трек защищён DRM, выберите другую версию"
        404 -> "Трек больше недоступен"
        else -> "Сервер ответил $code"
    }

    /** Читает ответ API. Две попытки: сетевой сбой повторяется ещё раз. */
    fun get(path: String): String {
        // Restricting get to API paths means it only ever reaches the base address with the key.
        require(path.startsWith("/api/"))
        var last: IOException? = null
        // Example: a timeout on the first attempt is stored in last and the loop tries again; if
        // the second also times out, the final message names the exception class and up to 80
        // characters of its text.
        repeat(2) { attempt ->
            val conn = open(BASE + path)
            // на повторе просим не держать соединение открытым
            if (attempt > 0) conn.setRequestProperty("Connection", "close")
            try {
                val code = conn.responseCode
                if (code != 200) throw IOException(explain(code))
                return conn.inputStream.bufferedReader().use(BufferedReader::readText)
            } catch (e: IOException) {
                // наш собственный ответ сервера — не сетевой сбой, повторять бесполезно
                if (e.message?.startsWith("Сервер") == true || e.message?.startsWith("Трек") == true) throw e
                // Reached only for network errors, because messages from explain start with
                // "Сервер" or "Трек" and are rethrown above, so a 401 or 404 is never retried.
                conn.disconnect()
                last = e
            }
        }
        throw IOException("Нет связи с сервером (${last?.javaClass?.simpleName}: ${last?.message?.take(80)})")
    }

    /** Отправляет на API тело — по тому же адресу и с тем же ключом, что и всё остальное. */
    fun send(path: String, body: String?, session: String): String {
        // Anything outside this list fails with IllegalArgumentException before a connection
        // opens.
        require(path in listOf("/api/library", "/api/share", "/api/lyrics", "/api/activate", "/api/recognize")
                || path.startsWith("/api/auth/") || path.startsWith("/api/connect") || path.startsWith("/api/share/"))
        val conn = open(BASE + path)
        // The session header is added only when one is given.
        if (session.isNotEmpty()) conn.setRequestProperty("x-sound-session", session)
        // A null body leaves the request as a plain GET; /api/library uses PUT and every other
        // path uses POST.
        if (body != null) {
            conn.requestMethod = if (path == "/api/library") "PUT" else "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        // There is no retry here: a connect failure becomes one generic message, and a non-200
        // code goes through explain.
        val code = try { conn.responseCode } catch (e: IOException) { throw IOException("Нет связи с сервером") }
        if (code != 200) throw IOException(explain(code))
        return conn.inputStream.bufferedReader().use(BufferedReader::readText)
    }

    /** Плейлист Яндекса: запрос идёт напрямую в API, минуя наш сервер. */
    fun yandex(path: String): String {
        // Accepts either a user playlist path with a name of 1 to 64 safe characters and an id of
        // up to 12 digits, or a playlist token of 8 to 64 characters, so nothing else can be
        // appended to the URL.
        require(path.matches(Regex("^(users/[A-Za-z0-9._-]{1,64}/playlists/[0-9]{1,12}|playlist/[A-Za-z0-9.-]{8,64})$")))
        // This connection is opened directly, not through open, so no Authorization header is
        // attached.
        val conn = URL("https://api.music.yandex.net/$path").openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        if (conn.responseCode != 200) throw IOException("Плейлист не открылся")
        return conn.inputStream.bufferedReader().use(BufferedReader::readText)
    }

    /**
     * Скачивает файл атомарно: во временный файл, в конечный имя попадает
     * только полным. Длина сверяется с Content-Length — короткое чтение не проходит молча
     */
    fun save(url: String, dest: File) {
        val conn = open(url)
        val temp = File(dest.path + ".part")
        try {
            // Example: 404 becomes Permanent, while 429 or 503 become a plain IOException that a
            // caller may retry.
            val code = try { conn.responseCode } catch (e: IOException) { throw IOException("Нет связи с сервером") }
            if (code != 200) {
                // клиентские ошибки, кроме 429, повторять бесполезно
                throw if (code in 400..499 && code != 429) Permanent(explain(code)) else IOException(explain(code))
            }
            // This is -1 when the server sends no length, and then the size check below is
            // skipped.
            val expected = conn.contentLengthLong
            conn.inputStream.use { input ->
                temp.outputStream().use { input.copyTo(it) }
            }
            if (expected > 0 && temp.length() != expected) throw IOException("Загрузка оборвалась")
            // dest appears only once the whole file is written; a false return from renameTo
            // becomes an exception.
            if (!temp.renameTo(dest)) throw IOException("Не удалось сохранить файл")
        } catch (e: Throwable) {
            // Any failure, including Permanent, deletes the partial file before the original
            // exception is rethrown.
            temp.delete()
            throw e
        } finally {
            conn.disconnect()
        }
    }

    /** Ошибка, которую повторять бесполезно. */
    class Permanent(message: String) : IOException(message)
}
