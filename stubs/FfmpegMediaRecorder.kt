// Stand-in for the glasses' camera encoder: a Robolectric shadow of MediaRecorder whose stop()
// writes a real MP4 at the output path, as long as the device time between start() and stop().
// Debian's ffmpeg encodes its test pattern and a tone (H.264 with a 1 s key-frame interval, AAC).
package stubs

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class FfmpegMediaRecorder : ShadowMediaRecorder() {
    private var startedAt = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAt = SystemClock.elapsedRealtime()
    }

    @Implementation
    override fun stop() {
        super.stop()
        val seconds = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(100L) / 1000.0
        encode(File(outputPath), seconds, videoFrameRate.takeIf { it > 0 } ?: 30)
    }

    companion object {
        /** Encodes [seconds] of test pattern and tone into [output]; a small frame keeps it quick. */
        fun encode(output: File, seconds: Double, fps: Int = 30, size: String = "320x180") {
            val process = ProcessBuilder(
                "ffmpeg", "-y", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc2=size=$size:rate=$fps:duration=$seconds",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=$seconds",
                "-c:v", "libx264", "-preset", "ultrafast", "-g", "$fps", "-keyint_min", "$fps", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-b:a", "64k", "-f", "mp4", output.absolutePath,
            ).redirectErrorStream(true).start()
            val log = process.inputStream.bufferedReader().readText()
            if (process.waitFor() != 0) throw RuntimeException("ffmpeg failed: $log")
        }
    }
}
