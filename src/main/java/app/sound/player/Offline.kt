/*
 * Keeps the tracks downloaded for listening offline in files/offline, which the page reads as
 * /offline/. Every queued track (the page's JSON: id, title, artist, duration, cover) stays listed
 * in files/offline.json until removed. Its cover (STEM.jpg) and then its audio (STEM.audio) are
 * downloaded on Server.downloads; a track is downloaded once its audio file exists, and waiting
 * until then. A cover the server refuses for good (Server.Permanent) drops the track; any other
 * failure leaves it waiting for the next download or the resume at start. Lyrics answers are kept
 * beside them as STEM.lyrics. STEM is stem(id), e.g. yt_abc.
 * info():
 *   {"tracks": [track + "file":"/offline/STEM.audio" (+ "cover":"/offline/STEM.jpg" when saved)],
 *    "waiting": [track as queued]}
 * mediaItem plays a downloaded track from its file, any other through Music by the URI
 *   sound://track?id=ID&title=TITLE&artist=ARTIST&duration=SECONDS
 * (PlaybackService may append &other=1).
 */
package app.sound.player

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import app.sound.core.Streams
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class Offline private constructor(files: File) {
    val dir = File(files, "offline").apply { mkdirs() }
    private val list = File(files, "offline.json")
    private val tracks = LinkedHashMap<String, JSONObject>()
    // Треки, которые сейчас в очереди загрузок, чтобы не качать один дважды
    private val busy = HashSet<String>()

    init {
        if (list.exists()) JSONArray(list.readText()).objects().forEach { tracks[it.id()] = it }
    }

    fun audio(id: String) = File(dir, stem(id) + ".audio")
    private fun cover(id: String) = File(dir, stem(id) + ".jpg")
    fun lyrics(id: String) = File(dir, stem(id) + ".lyrics")

    private fun save() = list.writeText(JSONArray(tracks.values).toString())

    @Synchronized fun info(): JSONObject {
        val done = JSONArray()
        val waiting = JSONArray()
        for ((id, track) in tracks) {
            if (!audio(id).exists()) { waiting.put(track); continue }
            val entry = JSONObject(track.toString()).put("file", "/offline/" + audio(id).name)
            if (cover(id).exists()) entry.put("cover", "/offline/" + cover(id).name)
            done.put(entry)
        }
        return JSONObject().put("tracks", done).put("waiting", waiting)
    }

    fun download(track: JSONObject, post: (Runnable) -> Unit, changed: () -> Unit, error: (String) -> Unit) {
        synchronized(this) {
            tracks[track.id()] = track
            save()
            start(track, post, changed, error)
        }
        post(Runnable(changed))
    }

    @Synchronized fun resume(post: (Runnable) -> Unit, changed: () -> Unit, error: (String) -> Unit) {
        for (track in tracks.values) if (!audio(track.id()).exists()) start(track, post, changed, error)
    }

    @Synchronized fun remove(id: String) {
        tracks.remove(id)
        save()
        dir.listFiles { f -> f.name.startsWith(stem(id) + ".") }?.forEach { it.delete() }
    }

    // Вызывается под блокировкой
    private fun start(track: JSONObject, post: (Runnable) -> Unit, changed: () -> Unit, error: (String) -> Unit) {
        val id = track.id()
        if (!busy.add(id)) return
        Server.downloads.execute {
            var drop = false
            val message = try {
                val url = track.optString("cover")
                if (url.isNotEmpty() && !cover(id).exists()) Server.save(url, cover(id))
                try {
                    if (!audio(id).exists())
                        Streams.download(id, track.optString("title"), track.optString("artist"), track.optInt("duration"), audio(id))
                    null
                } catch (e: Exception) { Streams.explain(e) }
            } catch (e: Exception) {
                drop = e is Server.Permanent
                e.message
            }
            // Трек могли удалить, пока он качался: тогда убираем и то, что успело скачаться
            val gone = synchronized(this) { busy.remove(id); id !in tracks }
            if (gone || drop) remove(id)
            post(Runnable { if (!gone) message?.let(error); changed() })
        }
    }

    fun mediaItem(track: JSONObject): MediaItem {
        val id = track.id()
        val uri = if (audio(id).exists()) Uri.fromFile(audio(id)) else Uri.Builder().scheme("sound").authority("track")
            .appendQueryParameter("id", id)
            .appendQueryParameter("title", track.optString("title"))
            .appendQueryParameter("artist", track.optString("artist"))
            .appendQueryParameter("duration", track.optInt("duration").toString())
            .build()
        val art = if (cover(id).exists()) Uri.fromFile(cover(id)) else track.optString("cover").takeIf { it.isNotEmpty() }?.let(Uri::parse)
        // The controller passes only requestMetadata.mediaUri to the session, which makes it the URI
        return MediaItem.Builder().setMediaId(id).setUri(uri)
            .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(uri).build())
            .setMediaMetadata(MediaMetadata.Builder().setTitle(track.optString("title"))
                .setArtist(track.optString("artist")).setArtworkUri(art).build())
            .build()
    }

    companion object {
        private var one: Offline? = null

        // Одна на процесс; новая, только если у контекста другая папка files (как в тестах)
        @Synchronized fun of(context: Context): Offline =
            one?.takeIf { it.dir.parentFile == context.filesDir } ?: Offline(context.filesDir).also { one = it }
    }
}
