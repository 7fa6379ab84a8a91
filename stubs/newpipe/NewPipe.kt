/*
 * Stand-in for the YouTube extractor library (NewPipe Extractor), which no registry serves: the
 * entry point, the YouTube service and the shared item types. Every request goes through the
 * Downloader given to NewPipe.init, as POSTs to YouTube's youtubei JSON endpoints.
 */
package org.schabi.newpipe.extractor

import org.json.JSONObject
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.stream.StreamExtractor

object NewPipe {
    lateinit var downloader: Downloader
        private set

    fun init(d: Downloader, localization: Localization, country: ContentCountry) { downloader = d }
}

object ServiceList {
    val YouTube = StreamingService()
}

class StreamingService {
    val searchQHFactory = SearchQueryHandlerFactory()
    fun getStreamExtractor(url: String) = StreamExtractor(url)
}

class SearchQueryHandlerFactory {
    fun fromQuery(query: String, contentFilters: List<String>, sortFilter: String) =
        SearchQueryHandler(query, contentFilters.first())
}

class SearchQueryHandler(val query: String, val filter: String)

open class InfoItem(val url: String, val name: String, val thumbnails: List<Image>)

class Image(val url: String, val height: Int)

enum class MediaFormat(val suffix: String) { M4A("m4a"), WEBMA_OPUS("webm") }

// POST с телом JSON на youtubei/v1/<endpoint>, ответ JSON
internal fun youtubei(endpoint: String, body: JSONObject): JSONObject {
    val r = NewPipe.downloader.execute(Request("POST", "https://www.youtube.com/youtubei/v1/$endpoint", emptyMap(), body.toString().toByteArray()))
    if (r.responseCode() != 200) throw ExtractionException("YouTube ответил ${r.responseCode()}")
    return JSONObject(r.responseBody())
}
