/*
 * Holds one track's metadata and turns it into JSON, taking the source name from the first two
 * characters of the id.
 */
package app.sound.core

import org.json.JSONArray
import org.json.JSONObject

data class Song(
    val id: String, val title: String, val artist: String,
    val album: String = "", val duration: Int = 0, val cover: String = "",
) {
    /**
     * Any unknown prefix falls back to jamendo, while an id such as "ne:1" maps to netease.
     */
    val source get() = when (id.take(2)) {
        "yt" -> "youtube"
        "sc" -> "soundcloud"
        "kw" -> "kuwo"
        "ne" -> "netease"
        else -> "jamendo"
    }
    fun json() = JSONObject()
        .put("id", id).put("source", source).put("title", title).put("artist", artist)
        .put("album", album).put("duration", duration).put("cover", cover)
}

fun json(songs: List<Song>) = JSONArray(songs.map { it.json() })
