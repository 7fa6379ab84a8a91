/*
 * Resolves the app's own sound: items for the player, fetches tracks ahead into the cache and
 * measures their loudness. A sound: URI (see Offline) carries id, title, artist, duration and,
 * once the player asks for another source, other=1. resolveDataSpec gives the downloaded or
 * fetched file when there is one (not on the first open with other=1), else the link
 * Streams.resolve finds, opened with the stream's agent as User-Agent, or, for a stream that comes
 * only in pieces, the file Streams.download makes of them. measure decodes a file to 16-bit PCM
 * and takes its integrated loudness as ITU-R BS.1770 defines it; results are kept in preferences
 * for lufs.
 */
package app.sound.player

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.ResolvingDataSource
import app.sound.core.Api
import app.sound.core.Streams
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.tan

@OptIn(UnstableApi::class)
object Music : ResolvingDataSource.Resolver {
    private lateinit var prefs: SharedPreferences
    private lateinit var fetched: File
    private lateinit var offline: Offline
    private val redone = ConcurrentHashMap.newKeySet<String>()

    // Повторный вызов лишь заново назначает те же папки
    fun start(context: Context) {
        Api.store = File(context.cacheDir, "api")
        fetched = File(context.cacheDir, "tracks").apply { mkdirs() }
        offline = Offline.of(context)
        prefs = context.getSharedPreferences("loudness", Context.MODE_PRIVATE)
    }

    fun lufs(id: String): Float? = if (prefs.contains(id)) prefs.getFloat(id, 0f) else null

    fun local(id: String): File? = listOf(offline.audio(id), cached(id)).firstOrNull { it.exists() }

    private fun cached(id: String) = File(fetched, stem(id) + ".audio")

    fun fetch(uri: Uri): File? = runCatching { local(uri.q("id")) ?: save(uri, uri.q("other") == "1") }.getOrNull()

    private fun Uri.q(key: String) = getQueryParameter(key).orEmpty()

    private fun save(uri: Uri, other: Boolean) = cached(uri.q("id")).also {
        Streams.download(uri.q("id"), uri.q("title"), uri.q("artist"), uri.q("duration").toIntOrNull() ?: 0, it, other)
    }

    override fun resolveDataSpec(dataSpec: DataSpec): DataSpec {
        val uri = dataSpec.uri
        if (uri.scheme != "sound") return dataSpec
        // other=1 ищет замену только при первом открытии, дальше (перемотка) берёт её же из кеша Streams
        val other = uri.q("other") == "1" && redone.add(uri.toString())
        if (!other) local(uri.q("id"))?.let { return dataSpec.withUri(Uri.fromFile(it)) }
        val stream = Streams.resolve(uri.q("id"), uri.q("title"), uri.q("artist"), uri.q("duration").toIntOrNull() ?: 0, other)
        // Куски склеиваем в файл; download берёт только что найденную ссылку из кеша Streams
        if (stream.pieces.isNotEmpty()) return dataSpec.withUri(Uri.fromFile(save(uri, false)))
        return dataSpec.buildUpon().setUri(stream.url).setHttpRequestHeaders(mapOf("User-Agent" to stream.agent)).build()
    }

    fun measure(id: String, file: File): Float? =
        runCatching { loudness(file) }.getOrNull()?.takeIf { it.isFinite() }?.also { prefs.edit().putFloat(id, it).apply() }

    private fun loudness(file: File): Float {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.path)
            val track = (0 until extractor.trackCount).first { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)!!.startsWith("audio/") }
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            var meter = Meter(format)
            if (mime == "audio/raw") {
                // Несжатый звук (WAV) читаем прямо из extractor
                val buffer = ByteBuffer.allocate(1 shl 20)
                while (true) {
                    buffer.clear()
                    val n = extractor.readSampleData(buffer, 0)
                    if (n < 0) break
                    buffer.limit(n)
                    buffer.position(0)
                    meter.add(buffer)
                    extractor.advance()
                }
                return meter.lufs()
            }
            val codec = MediaCodec.createDecoderByType(mime)
            try {
                codec.configure(format, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                var input = true
                while (true) {
                    if (input) {
                        val i = codec.dequeueInputBuffer(10_000)
                        if (i >= 0) {
                            val n = extractor.readSampleData(codec.getInputBuffer(i)!!, 0)
                            if (n < 0) {
                                codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                input = false
                            } else {
                                codec.queueInputBuffer(i, 0, n, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    val o = codec.dequeueOutputBuffer(info, 10_000)
                    // Декодер может выдавать другую частоту или число каналов, чем заявлено в файле
                    if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && codec.outputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                        meter = Meter(codec.outputFormat)
                    if (o >= 0) {
                        val out = codec.getOutputBuffer(o)!!
                        out.limit(info.offset + info.size)
                        out.position(info.offset)
                        meter.add(out)
                        codec.releaseOutputBuffer(o, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return meter.lufs()
                    }
                }
            } finally { codec.release() }
        } finally { extractor.release() }
    }

    /**
     * K-weighting (a high shelf, then a high-pass) computed for the actual sample rate, then the
     * weighted energy summed over all channels in 100 ms parts; a 400 ms block is four parts, so
     * consecutive blocks overlap by 75%.
     */
    private class Meter(format: MediaFormat) {
        private val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        private val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        private val step = rate / 10
        private val shelf: DoubleArray
        private val pass: DoubleArray
        // Per channel: x1, x2, y1, y2 of each of the two filters
        private val state = Array(channels) { DoubleArray(8) }
        private val parts = ArrayList<Double>()
        private var sum = 0.0
        private var count = 0
        private var channel = 0

        init {
            val k = tan(PI * 1681.974450955533 / rate)
            val q = 0.7071752369554196
            val vh = 10.0.pow(3.999843853973347 / 20)
            val vb = vh.pow(0.4996667741545416)
            val a0 = 1 + k / q + k * k
            shelf = doubleArrayOf((vh + vb * k / q + k * k) / a0, 2 * (k * k - vh) / a0, (vh - vb * k / q + k * k) / a0, 2 * (k * k - 1) / a0, (1 - k / q + k * k) / a0)
            val h = tan(PI * 38.13547087602444 / rate)
            val r = 0.5003270373238773
            val d = 1 + h / r + h * h
            pass = doubleArrayOf(1.0, -2.0, 1.0, 2 * (h * h - 1) / d, (1 - h / r + h * h) / d)
        }

        private fun DoubleArray.biquad(c: DoubleArray, o: Int, x: Double): Double {
            val y = c[0] * x + c[1] * this[o] + c[2] * this[o + 1] - c[3] * this[o + 2] - c[4] * this[o + 3]
            this[o + 1] = this[o]; this[o] = x; this[o + 3] = this[o + 2]; this[o + 2] = y
            return y
        }

        // Interleaved 16-bit little-endian samples
        fun add(buffer: ByteBuffer) {
            val samples = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            while (samples.hasRemaining()) {
                val s = state[channel]
                val y = s.biquad(pass, 4, s.biquad(shelf, 0, samples.get() / 32768.0))
                sum += y * y
                if (++channel < channels) continue
                channel = 0
                if (++count < step) continue
                parts.add(sum)
                sum = 0.0
                count = 0
            }
        }

        // NaN when no block passes the gates (silence or under 400 ms)
        fun lufs(): Float {
            val loud = { z: Double -> -0.691 + 10 * log10(z) }
            val blocks = (3 until parts.size).map { (parts[it - 3] + parts[it - 2] + parts[it - 1] + parts[it]) / (4 * step) }
                .filter { loud(it) > -70 }
            val gate = loud(blocks.average()) - 10
            return loud(blocks.filter { loud(it) > gate }.average()).toFloat()
        }
    }
}
