/*
 * Stand-in for the YouTube extractor library (NewPipe Extractor), which no registry serves: a
 * search, read from the youtubei search answer into stream items.
 */
package org.schabi.newpipe.extractor.search

import org.json.JSONObject
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.SearchQueryHandler
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.youtubei

class SearchInfo(val relatedItems: List<InfoItem>) {
    companion object {
        fun getInfo(service: StreamingService, handler: SearchQueryHandler): SearchInfo {
            // This stub posts only the query and filter as the body, unlike NewPipe Extractor,
            // which sends a client context and encoded params.
            val page = youtubei("search", JSONObject().put("query", handler.query).put("filter", handler.filter))
            val items = page.optJSONArray("items") ?: return SearchInfo(emptyList())
            return SearchInfo((0 until items.length()).map { i ->
                val item = items.getJSONObject(i)
                val thumbs = item.optJSONArray("thumbnails")
                StreamInfoItem(
                    "https://www.youtube.com/watch?v=" + item.optString("videoId"),
                    item.optString("title"),
                    item.optLong("duration", -1),
                    item.optString("channel"),
                    (0 until (thumbs?.length() ?: 0)).map { thumbs!!.getJSONObject(it) }
                        .map { Image(it.optString("url"), it.optInt("height")) },
                )
            })
        }
    }
}
