/*
 * Looks up lyrics from four web providers at once and returns the best usable result as JSON, plus
 * a flag saying whether anything was found. Each provider function builds search queries from a
 * cleaned Want, scores the candidates with judge, downloads lyrics and normalises them through
 * result into a Found. Found holds timed LRC text, plain text and, where available, word-level
 * lines. find runs the providers on the shared Http pool, stops early or after a deadline, ranks
 * results with fit, then clears the timing data when it looks unreliable.
 */
package app.sound.core

import java.util.Base64
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject
import org.snakeyaml.engine.v2.api.Load
import org.snakeyaml.engine.v2.api.LoadSettings

// 四源歌词（LRCLIB / 网易云 / 酷狗 / QQ音乐）并发查询，按综合分数选最优。
object Lyrics {
    /**
     * Header sent to LRCLIB and Kugou; NetEase and QQ use their own headers.
     */
    private val ua = mapOf("User-Agent" to "SoundPlayer/0.1")

    // 时长容差（秒）
    private const val TOL = 4.0

    /**
     * find matches this against the raw title, and any match discards both the synced text and the
     * word lines.
     */
    private val changedTempo = Regex("""slowed|sped\s*up|speed\s*up|nightcore|reverb|daycore|замедл|ускор""", RegexOption.IGNORE_CASE)
    /**
     * MULTILINE lets ^ match at every line start, so one timed line anywhere marks the text as
     * synced.
     */
    private val stamped = Regex("""^\[\d+:\d+""", RegexOption.MULTILINE)
    /**
     * result tests each line separately, so ^ anchors the metadata tags to the start of a line,
     * and a hit anywhere drops the whole line.
     */
    private val credits = Regex("""作词|作曲|编曲|制作人|混音|母带|纯音乐|^\[(ti|ar|al|by|offset|id|hash|sign|qq|total):""")

    /**
     * duration is in seconds, where 0 means unknown and turns off every duration check.
     */
    internal class Want(val title: String, val artist: String, val duration: Int)

    // 统一得分：标题相似度×2 + 艺人相似度 + 时长吻合(+1) - 时长偏差惩罚；
    // 标题 <0.72，或艺人 <0.6 且不满足（时长吻合且标题 ≥0.9）时不采用。
    private fun judge(w: Want, t: String, a: String, d: Double): Double? {
        // Example: title similarity 0.95, artist 0.5, d=200 for a wanted 202 gives dd=2, so the
        // duration matches and the weak artist is allowed; the score is 1.9+0.5+1−2/120 ≈ 3.38.
        // The penalty is capped at 0.5, which it reaches at a drift of 60 s.
        val s = Match.like(w.title, Match.cleanTitle(t))
        val sa = Match.like(w.artist, a)
        val dd = if (d > 0 && w.duration > 0) abs(d - w.duration) else null
        val durOk = dd != null && dd <= TOL
        if (s < 0.72 || (sa < 0.6 && !(durOk && s >= 0.9))) return null
        return s * 2 + sa + (if (durOk) 1.0 else 0.0) - (dd?.let { minOf(it, 60.0) / 120 } ?: 0.0)
    }

    // 渐进式查询串（最严→最宽）
    private fun variants(w: Want): List<String> {
        // Blank queries are filtered out and duplicates dropped in order, so the providers'
        // take(n) always tries the strictest remaining query first.
        return listOf(
            "${w.artist} ${w.title}",
            "${Match.firstArtist(w.artist)} ${w.title}",
            w.title,
        ).filter { it.isNotBlank() }.distinct()
    }

    /**
     * synced and lines are mutable: providers attach lines after result builds the object, and
     * find clears both when timing is unreliable.
     */
    internal class Found(
        val provider: String,
        val score: Double,
        var synced: String,
        val plain: String,
        val duration: Double,
        var lines: JSONArray?, // 逐字：[{at,end,words:[[sec,txt],...]}, ...]
    )

    private fun result(provider: String, score: Double, lrc: String, duration: Double): Found? {
        /**
         * Carriage returns are removed first so CRLF text splits into clean lines before the
         * credit filter runs.
         */
        val kept = lrc.replace("\r", "").split("\n").filter { !credits.containsMatchIn(it) }
        val joined = kept.joinToString("\n")
        /**
         * Timed text is kept only if some line starts with a timestamp; otherwise synced stays
         * empty and only plain is usable.
         */
        val timed = if (stamped.containsMatchIn(joined)) joined else ""
        /**
         * Plain text removes every [..] tag and <..> word timing, trims each line, then drops a
         * leading "Listen" line.
         */
        val plain = Regex("""\[[^\]]*\]|<[^>]*>""").replace(joined, "").split("\n").joinToString("\n") { ln ->
            ln.trim()
        }.trim().replace(Regex("""^Listen\n+"""), "")
        /**
         * This only strips a "Listen" line that is the very first timed line.
         */
        val synced = timed.replace(Regex("""^\[[\d:.]+\]\s*Listen\s*\n"""), "")
        /**
         * Text under 40 characters after cleaning counts as no lyrics, so callers move on to their
         * next candidate.
         */
        if (plain.length < 40) return null
        return Found(provider, score, synced, plain, duration, null)
    }

    // ---------------- 逐字歌词 ----------------
    // 统一输出：{at,end,words:[[sec,txt],...]}；1 词=逐行歌词，多词=卡拉OK。

    private fun line(at: Double, end: Double, words: List<Pair<Double, String>>): JSONObject =
        JSONObject().put("at", at).put("end", end)
            .put("words", JSONArray(words.map { JSONArray().put(it.first).put(it.second) }))

    // LRCLIB lyricsfile（YAML）→ 逐字 words。存在多词行时返回 JSONArray，否则 null。
    private fun lyricsfile(text: String): JSONArray? {
        // Empty or oversized input is rejected before YAML parsing.
        if (text.isEmpty() || text.length > 400_000) return null
        // Any parse or cast failure, such as a line without start_ms, makes the whole conversion
        // null.
        return runCatching {
            val root = Load(LoadSettings.builder().build()).loadFromString(text) as Map<*, *>
            val out = mutableListOf<JSONObject>()
            var real = false
            for (ln in (root["lines"] as? List<*> ?: emptyList<Any>()).map { it as Map<String, Any> }) {
                val at = (ln["start_ms"] as Number).toDouble() / 1000
                val words = (ln["words"] as? List<*> ?: emptyList<Any>()).map { it as Map<String, Any> }
                val timed = mutableListOf<Pair<Double, String>>()
                for (w in words) {
                    // Words without a start time are skipped rather than failing the line.
                    val start = w["start_ms"] as? Number ?: continue
                    timed += (start.toDouble() / 1000) to (w["text"]?.toString() ?: "")
                }
                // A line with no usable words becomes a single word at the line's start, with the
                // line text.
                if (timed.isEmpty()) timed += at to (ln["text"]?.toString() ?: "")
                // Only a "Listen" line that comes before any output is skipped.
                if (out.isEmpty() && ln["text"]?.toString()?.trim() == "Listen") continue
                if (timed.size > 1) real = true
                // With no end_ms, the line lasts 4 seconds.
                val end = (ln["end_ms"] as? Number)?.toDouble()?.div(1000) ?: (at + 4)
                out += line(at, end, timed)
            }
            // Only returned if at least one line has more than one word; all single-word lines
            // give null.
            if (real) JSONArray(out) else null
        }.getOrNull()
    }

    // 网易 yrc → 逐字 words。非空返回 JSONArray，否则 null（退行级）。
    private fun yrc(text: String): JSONArray? {
        val out = mutableListOf<JSONObject>()
        for (ln in text.split("\n")) {
            // Example: "[1000,2500](1000,300,0)Hi(1300,200,0) there" gives at=1.0, end=3.5, words
            // [[1.0,"Hi"],[1.3," there"]]. Lines without a header or timed pieces are skipped.
            val h = Regex("""^\[(\d+),(\d+)\]""").find(ln) ?: continue
            val chars = Regex("""\((\d+),\d+,\d+\)([^(]*)""").findAll(ln)
                .map { (it.groupValues[1].toDouble() / 1000) to it.groupValues[2] }.toList()
            if (chars.isEmpty()) continue
            val at = h.groupValues[1].toDouble() / 1000
            val end = (h.groupValues[1].toDouble() + h.groupValues[2].toDouble()) / 1000
            out += line(at, end, chars)
        }
        return if (out.isNotEmpty()) JSONArray(out) else null
    }

    // ---------------- LRCLIB ----------------
    internal fun lrclib(w: Want): Found? {
        // A search by separate fields comes first, then free-text searches from strictest to
        // widest.
        val urls = listOf(
            url("https://lrclib.net/api/search", "track_name" to w.title, "artist_name" to Match.firstArtist(w.artist)),
        ) + variants(w).map { url("https://lrclib.net/api/search", "q" to it) }
        for (u in urls) {
            val arr = JSONArray(Http.text(u, ua))
            var best: Found? = null
            // 比较键 = [时长吻合, 词级同步且时长吻合, 有行级同步, 分数]，按字典序取最大。
            var bestKey = doubleArrayOf(-1.0)
            var bestLyricsfile = ""
            for (m in arr.maps()) {
                val dur = m.optDouble("duration", 0.0)
                val score = judge(w, m.str("trackName"), m.str("artistName"), dur) ?: continue
                val synced = m.str("syncedLyrics")
                val plain = synced.ifEmpty { m.str("plainLyrics") }
                if (plain.isEmpty()) continue
                // An unknown wanted duration counts as a match here.
                val dOk = w.duration == 0 || abs(dur - w.duration) <= 3.0
                val key = doubleArrayOf(
                    if (dOk) 1.0 else 0.0,
                    if (m.optBoolean("hasWordSync") && dOk) 1.0 else 0.0,
                    if (synced.length > 0) 1.0 else 0.0,
                    score,
                )
                if (greater(key, bestKey)) {
                    // Synced lyrics get +0.5. If result rejects the text, continue leaves bestKey
                    // unchanged, so a lower-ranked entry can still win.
                    best = result("LRCLIB", score + if (synced.isNotEmpty()) 0.5 else 0.0, plain, dur) ?: continue
                    bestKey = key
                    bestLyricsfile = m.str("lyricsfile")
                }
            }
            // The first URL that yields a winner ends the search; later queries are never fetched.
            if (best != null) {
                best.lines = lyricsfile(bestLyricsfile)
                return best
            }
        }
        return null
    }

    // 字典序比较：a 是否严格优于 b（公共前缀相同时，较长者更优）。
    private fun greater(a: DoubleArray, b: DoubleArray): Boolean {
        // Example: [1,0,1,2.3] against [1,0,1,2.1] returns true at the last element.
        for (i in 0 until minOf(a.size, b.size)) {
            if (a[i] != b[i]) return a[i] > b[i]
        }
        return b.size < a.size
    }

    // ---------------- 网易云 ----------------
    internal fun netease(w: Want): Found? {
        for (q in variants(w).take(3)) {
            val search = url("https://music.163.com/api/search/get", "s" to q, "type" to 1, "limit" to 8)
            val songs = Http.json(search, NetEase.headers).obj("result").optJSONArray("songs")
            val cands = mutableListOf<Triple<Double, Long, Double>>() // (score, id, duration)
            for (s in songs.maps()) {
                val dur = s.optLong("duration") / 1000.0
                val artists = s.optJSONArray("artists").maps().joinToString(", ") { it.str("name") }
                val score = judge(w, s.str("name"), artists, dur) ?: continue
                cands += Triple(score, s.optLong("id"), dur)
            }
            // Up to three best-scored songs are tried in order, and the first whose lrc passes
            // result wins, with its yrc word data attached.
            cands.sortByDescending { it.first }
            for ((score, id, dur) in cands.take(3)) {
                val lyric = url("https://music.163.com/api/song/lyric/v1", "id" to id, "lv" to 0, "yv" to 0, "cp" to "false")
                val data = Http.json(lyric, NetEase.headers)
                val lrc = data.obj("lrc").str("lyric")
                val f = result("NetEase", score, lrc, dur) ?: continue
                f.lines = yrc(data.obj("yrc").str("lyric"))
                return f
            }
        }
        return null
    }

    // ---------------- 酷狗 ----------------
    internal fun kugou(w: Want): Found? {
        for (q in variants(w).take(2)) {
            // The duration is sent in milliseconds, or as an empty value when unknown.
            val search = url("https://lyrics.kugou.com/search", "ver" to 1, "man" to "yes", "client" to "pc", "keyword" to q, "duration" to (if (w.duration > 0) w.duration * 1000 else ""))
            val cands = Http.json(search, ua).optJSONArray("candidates")
            val scored = mutableListOf<Pair<Double, JSONObject>>()
            for (c in cands.maps()) {
                val dur = c.optLong("duration") / 1000.0
                judge(w, c.str("song"), c.str("singer"), dur)?.let { scored += it to c }
            }
            // When no candidate passes judge, the next query is tried.
            val (score, c) = scored.maxByOrNull { it.first } ?: continue
            val dl = url("https://lyrics.kugou.com/download", "ver" to 1, "client" to "pc", "id" to c.str("id"), "accesskey" to c.str("accesskey"), "fmt" to "lrc", "charset" to "utf8")
            val data = Http.json(dl, ua)
            // The MIME decoder accepts line breaks inside the base64 content.
            val lrc = String(Base64.getMimeDecoder().decode(data.str("content")), Charsets.UTF_8)
            // The result is returned even when null, so a rejected download ends the Kugou lookup
            // without trying the next query.
            return result("Kugou", score, lrc, c.optLong("duration") / 1000.0)
        }
        return null
    }

    // ---------------- QQ音乐 ----------------
    private fun unescape(s: String): String =
        Regex("""&#(\d+);""").replace(s) { String(Character.toChars(it.groupValues[1].toInt())) }
            .replace("&apos;", "'").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

    /**
     * No duration is passed to judge, so there is no duration bonus, and any artist similarity
     * under 0.6 rejects the item.
     */
    internal fun qq(w: Want): Found? {
        val h = mapOf("User-Agent" to "Mozilla/5.0", "Referer" to "https://y.qq.com/")
        for (q in variants(w).take(2)) {
            val search = url("https://c.y.qq.com/splcloud/fcgi-bin/smartbox_new.fcg", "key" to q, "format" to "json")
            val list = Http.json(search, h).obj("data").obj("song").optJSONArray("itemlist")
            for (it in list.maps().take(3)) {
                val score = judge(w, it.str("name"), it.str("singer"), 0.0) ?: continue
                val lyr = url("https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg", "songmid" to it.str("mid"), "format" to "json", "nobase64" to 1)
                val data = Http.json(lyr, h)
                // Numeric entities are replaced first and &amp; last, so "&amp;lt;" ends up as
                // "&lt;", not "<".
                val lrc = unescape(data.str("lyric"))
                result("QQ Music", score, lrc, 0.0)?.let { return it }
            }
        }
        return null
    }

    // ---------------- 入口 ----------------
    // 最多等 10s；逐字且高分结果到达即返回，否则首个结果后再宽限 1.2s 等更优。
    fun find(title: String, artist: String, duration: Int): Pair<JSONObject, Boolean> {
        // If cleaning empties the title, the raw title is used instead.
        val cleaned = Match.cleanTitle(title)
        val w = Want(if (cleaned.isEmpty()) title else cleaned, Match.cleanTitle(artist), duration)

        val ecs = ExecutorCompletionService<Found?>(Http.pool)
        val providers: List<(Want) -> Found?> = listOf(::lrclib, ::netease, ::kugou, ::qq)
        // A provider exception surfaces from done.get() and is dropped by runCatching, so one
        // failing provider never stops the others.
        for (p in providers) ecs.submit { p(w) }

        val results = mutableListOf<Found>()
        var pending = providers.size
        // pending counts outstanding providers; tasks still running when the loop ends are not
        // cancelled here.
        var deadline = System.currentTimeMillis() + 10_000 // 硬顶 10s
        var grace = false
        while (pending > 0) {
            val wait = deadline - System.currentTimeMillis()
            // Past the deadline, poll waits 0 ms, and a null result ends collection with what has
            // arrived.
            val done = ecs.poll(maxOf(0, wait), TimeUnit.MILLISECONDS) ?: break // 超时直接返回当前最优
            pending--
            runCatching { done.get() }.getOrNull()?.let { results += it }

            // 已有逐字歌词且分数 ≥2.5 → 立即结束
            if (results.any { it.lines != null && it.score >= 2.5 }) break

            // 首个结果到达 → 再宽限 1.2s 等更优
            if (results.isNotEmpty() && !grace) {
                // The grace window is measured from when the first result arrives, so it can run
                // past the 10-second cap.
                deadline = System.currentTimeMillis() + 1_200
                grace = true
            }
        }

        // The false flag tells the caller nothing was found, and all fields are empty.
        if (results.isEmpty()) {
            return JSONObject().put("synced", "").put("plain", "").put("provider", "") to false
        }

        // The list is non-empty here, so the non-null assertion holds.
        val best = results.maxByOrNull { fit(duration, it) }!!
        // 时长相差 >3s → 同步不可用，只保留纯文本
        val driftBad = duration > 0 && best.duration > 0 && abs(duration - best.duration) > 3.0
        // 时间戳重复过多（去重后不足 60%）或超出时长 2s 以上 → 同步不可信
        val stamps = Regex("""\[(\d+):(\d+(?:\.\d+)?)\]""").findAll(best.synced)
            .map { it.groupValues[1].toInt() * 60 + it.groupValues[2].toDouble() }.toList()
        // Example: 10 timestamps with 5 distinct values gives 5 < 6, which marks the timing as
        // unreliable.
        val endCard = when {
            stamps.isEmpty() -> false
            stamps.toSet().size < stamps.size * 0.6 -> true
            duration > 0 -> stamps.max() > duration + 2
            else -> false
        }
        // This check reads the raw title, because cleaning may remove the tempo words.
        if (changedTempo.containsMatchIn(title) || driftBad || endCard) {
            best.synced = ""; best.lines = null
        }
        return JSONObject()
            .put("synced", best.synced).put("plain", best.plain)
            .put("lines", best.lines ?: JSONObject.NULL)
            .put("provider", best.provider) to true
    }

    /**
     * Tiers outweigh score. Example: synced lyrics with lines, within 3 s, score 3.2 gives 1603.2,
     * while plain-only text with score 3.9 gives just 3.9.
     */
    private fun fit(duration: Int, r: Found): Double {
        // An unknown duration on either side counts as matching.
        val durOk = duration == 0 || r.duration == 0.0 || abs(duration - r.duration) <= 3.0
        return (if (r.synced.isNotEmpty() && durOk) 1000.0 else 0.0) +
            (if (r.lines != null && durOk) 500.0 else 0.0) +
            (if (r.synced.isNotEmpty()) 100.0 else 0.0) +
            r.score
    }
}
