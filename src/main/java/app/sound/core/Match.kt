/*
 * Matches songs from different sources by fuzzy title and artist comparison. cleanTitle and
 * firstArtist strip decorations such as bracketed tags, file extensions, featured artists and
 * tempo edits; norm reduces text to lowercase letters, digits and underscores, and like scores two
 * strings from 0 to 1. best picks the highest-scoring candidate for a wanted track, while standsIn
 * gives a yes/no verdict for one candidate, with a strict mode that demands a closer title and
 * duration. listenable filters out entries whose length or title marks them as non-songs.
 */
package app.sound.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object Match {
    private const val JUNK = "official|video|audio|lyric|remaster|visuali[sz]er|prod|slowed|reverb|sped|speed|nightcore|bass|premiere|клип|премьера|текст|\\bhd\\b|4k|snippet|сниппет|mp3"
    /**
     * A bracketed group is removed only if it holds a junk word or feat/ft, so "(Official Video)"
     * goes but "(Part 2)" stays.
     */
    private val brackets = Regex("""[(\[{][^)\]}]*(""" + JUNK + """|feat|\bft\b)[^)\]}]*[)\]}]""", RegexOption.IGNORE_CASE)
    private val ext = Regex("""\.(mp3|мп3|wav|m4a|flac)\b""", RegexOption.IGNORE_CASE)
    /**
     * Cuts from the first prod/feat/ft word to the end of the title.
     */
    private val featuring = Regex("""\b(prod\.?|feat\.?|ft\.)\s.*$""", RegexOption.IGNORE_CASE)
    private val tempo = Regex("""\+?\s*\b(slowed|sped up|speed up|reverb|nightcore|bass boosted)\b.*$""", RegexOption.IGNORE_CASE)
    private val odd = Regex("""[^\p{L}\p{N}_\s'’\-.,!?&()]""")
    private val spaces = Regex("""\s+""")
    /**
     * " x " splits only with whitespace on both sides, so names that merely contain an x are not
     * split.
     */
    private val splitArtist = Regex("""\s*(?:,|&|/|;|\bfeat\.?|\bft\.|\sx\s)\s*""", RegexOption.IGNORE_CASE)
    private val variant = Regex("""remix|\bmix\b|\bedit\b|mashup|\bcover\b|bootleg|\bflip\b|karaoke|instrumental|acapella|slowed|sped|speed|nightcore|reverb|\b8d\b|\blive\b|version\)|\s[x×]\s""", RegexOption.IGNORE_CASE)
    private val notMusic = Regex("""type beat|минус|instrumental beat|бит для|1 ?hour|10 ?hours|full album|сборник|подборка|snippet|сниппет|\bpreview\b|podcast|подкаст|\bmegamix\b""", RegexOption.IGNORE_CASE)
    private val edited = Regex("""remix|slowed|speed|sped|reverb|cover|live|instrumental|karaoke|nightcore|8d""", RegexOption.IGNORE_CASE)

    /**
     * Odd characters are replaced before spaces are collapsed, so the spaces they leave are merged
     * into one before the final trim.
     */
    fun cleanTitle(s: String): String {
        var t = s
        t = t.replace(brackets, " ")
        t = t.replace(ext, " ")
        t = t.replace(featuring, " ")
        t = t.replace(tempo, " ")
        t = t.replace(odd, " ")
        t = t.replace(spaces, " ")
        return t.trim(' ', '-', '_', '.', ',', '|')
    }

    fun firstArtist(s: String): String {
        // limit = 2 keeps only the text before the first separator, e.g. "A feat. B" gives "A".
        return s.trim().split(splitArtist, limit = 2).firstOrNull()?.trim().orEmpty()
    }

    /**
     * Drops spaces and punctuation and folds ё to е, so "Ёлка!" and "елка" normalize alike.
     */
    fun norm(s: String): String =
        s.lowercase().replace('ё', 'е').filter { it.isLetterOrDigit() || it == '_' }

    fun like(a: String, b: String): Double {
        val x = norm(a)
        val y = norm(b)
        if (x.isEmpty() || y.isEmpty()) return 0.0
        // Containment scores at least 0.8, e.g. "love" inside "loveyou" gives max(0.8, 4/7) = 0.8;
        // otherwise the score is 2 * matched chars / total length.
        if (y.contains(x) || x.contains(y)) {
            return max(0.8, min(x.length, y.length).toDouble() / max(x.length, y.length))
        }
        // Capping both strings bounds the quadratic common-substring search.
        val cap = 200
        val ax = x.take(cap)
        val by = y.take(cap)
        return 2.0 * common(ax, by) / (ax.length + by.length)
    }

    // Total length of matching blocks: the longest common substring plus, recursively, the matches left and right of it.
    private fun common(a: String, b: String): Int {
        if (a.isEmpty() || b.isEmpty()) return 0
        // Only two rows of the table are kept: current[j + 1] is the length of the common run
        // ending at a[i] and b[j].
        var previous = IntArray(b.length + 1)
        var best = 0
        var ai = 0
        var bi = 0
        for (i in a.indices) {
            val current = IntArray(b.length + 1)
            for (j in b.indices) {
                if (a[i] == b[j]) {
                    val len = previous[j] + 1
                    current[j + 1] = len
                    // Strict > keeps the earliest of equally long matches.
                    if (len > best) {
                        best = len
                        ai = i - len + 1
                        bi = j - len + 1
                    }
                }
            }
            previous = current
        }
        if (best == 0) return 0
        return common(a.substring(0, ai), b.substring(0, bi)) +
            best +
            common(a.substring(ai + best), b.substring(bi + best))
    }

    /**
     * Accepts 50 to 420 seconds inclusive.
     */
    fun listenable(t: Song): Boolean =
        t.duration in 50..420 && !notMusic.containsMatchIn(t.title)

    fun best(candidates: List<Song>, title: String, artist: String, duration: Int): Song? {
        val ct = cleanTitle(title).ifEmpty { title }
        val ca = firstArtist(artist)
        var out: Song? = null
        var top = 0.0
        for (c in candidates) {
            // Remixes, covers, live takes and similar variants are skipped unless the wanted title
            // is itself such a variant.
            if (variant.containsMatchIn(c.title) && !variant.containsMatchIn(title)) continue
            val t = like(ct, cleanTitle(c.title))
            val a = like(ca, c.artist)
            val d = duration > 0 && abs(c.duration - duration) <= 5

            // Title similarity below 0.75 rejects; a weak artist match is forgiven only with
            // duration within 5 s and title at least 0.95; a known duration off by more than 25 s
            // rejects.
            if (t < 0.75) continue
            if (ca.isNotEmpty() && a < 0.6 && !(d && t >= 0.95)) continue
            if (duration > 0 && c.duration > 0 && abs(c.duration - duration) > 25) continue

            // The score reaches at most 3, e.g. 0.9 + 0.7 + 1 = 2.6; a tie keeps the earlier
            // candidate.
            val score = t + a + if (d) 1 else 0
            if (score > top) {
                top = score
                out = c
            }
        }
        return out
    }

    // Title without bracketed parts, featured artists and anything after a '|'.
    private fun bare(t: String): String {
        val r = t.replace(Regex("""[(\[][^)\]]*[)\]]|\b(feat|ft)\.? .*$|\|.*$""", RegexOption.IGNORE_CASE), "")
        val c = cleanTitle(r.trim(' ', '-'))
        return c.ifEmpty { r.trim() }
    }

    fun standsIn(c: Song, title: String, artist: String, duration: Int, strict: Boolean): Boolean {
        val decorated = Regex("official|music video|клип", RegexOption.IGNORE_CASE).containsMatchIn(title)
        // Falls back from bare to cleanTitle to the raw title, so the compared name is empty only
        // if the title is.
        val wanted = bare(title).ifEmpty { cleanTitle(title).ifEmpty { title } }
        val artistLooks = like(firstArtist(artist), c.artist)
        val sameArtist = artistLooks >= 0.6
        return if (strict) {
            if (edited.containsMatchIn(c.title) && !edited.containsMatchIn(title)) return false
            // Only the text after the first " - " is compared, dropping an "Artist - " prefix;
            // without a dash the whole title is used.
            val cleanTitle = bare(c.title.substringAfter(" - "))
            // offBy is candidate minus wanted length, 0 when the wanted duration is unknown.
            // Example: wanted 200 s accepts 196 to 204 s, or with a decorated title any candidate
            // of at least 90 s from 125 to 204 s.
            val offBy = if (duration > 0) c.duration - duration else 0
            // Official videos may run longer than the track itself, so a wider gap is accepted for them.
            val trustedLength =
                abs(offBy) <= 4 ||
                    (decorated && -75 <= offBy && offBy < 5 && c.duration >= 90)
            like(wanted, cleanTitle) >= 0.88 && sameArtist && trustedLength
        } else {
            // Loose mode rejects a candidate outside 60% to 140% of a known duration, e.g. 120 to
            // 280 s for 200 s, then needs title similarity 0.8 and either the artist or a duration
            // within 6 s.
            if (duration > 0 && (c.duration > 1.4 * duration || c.duration < 0.6 * duration)) {
                false
            } else {
                val sameName = like(wanted, cleanTitle(c.title)) >= 0.8
                sameName && (sameArtist || (duration > 0 && abs(c.duration - duration) <= 6))
            }
        }
    }
}
