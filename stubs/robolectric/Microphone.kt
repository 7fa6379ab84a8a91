/*
 * Stand-in for the microphone behind MediaRecorder, as a shadow for the tests and the start: on
 * stop the recorder writes `recording`, one second of a 440 Hz tone, to the file it was given.
 */
package app.sound.stubs

import android.media.MediaRecorder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(recording)
    }

    companion object {
        /** The tone as a WAV file: 8 kHz, mono, 16 bit. */
        val recording: ByteArray = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()).putInt(36 + 16000).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(16000)
            for (i in 0 until 8000) putShort((sin(2 * PI * 440 * i / 8000) * 6000).toInt().toShort())
        }.array()
    }
}
