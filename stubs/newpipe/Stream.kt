/*
 * Stand-in for the YouTube extractor library (NewPipe Extractor), which no registry serves: stream
 * items from a search, and the watch page's audio streams read from the youtubei player answer.
 */
package org.schabi.newpipe.extractor.stream

import org.json.JSONObject
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.youtubei

class StreamInfoItem(url: String, name: String, val duration: Long, val uploaderName: String?, thumbnails: List<Image>) :
    InfoItem(url, name, thumbnails)

class AudioStream(val content: String, val isUrl: Boolean, val averageBitrate: Int, val format: MediaFormat?)

class StreamExtractor(private val url: String) {
    var audioStreams: List<AudioStream> = emptyList()
        private set

    // Статус не OK — видео недоступно, причина из ответа
    fun fetchPage() {
        val page = youtubei("player", JSONObject().put("videoId", url.substringAfter("v=")))
        val status = page.optJSONObject("playabilityStatus") ?: JSONObject()
        if (status.optString("status") != "OK") throw ExtractionException(status.optString("reason"))
        val formats = page.optJSONObject("streamingData")?.optJSONArray("adaptiveFormats")
        audioStreams = (0 until (formats?.length() ?: 0)).map { formats!!.getJSONObject(it) }
            .filter { it.optString("mimeType").startsWith("audio/") }
            .map {
                val format = when {
                    it.optString("mimeType").startsWith("audio/mp4") -> MediaFormat.M4A
                    it.optString("mimeType").startsWith("audio/webm") -> MediaFormat.WEBMA_OPUS
                    else -> null
                }
                AudioStream(it.optString("url"), true, it.optInt("averageBitrate") / 1000, format)
            }
    }
}
