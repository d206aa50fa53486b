// Stand-in for the device's video decoder: Robolectric's MediaPlayer, told each file's real duration
// (through its media-info provider) and real video size, read from the MP4 itself.
package stubs

import android.media.MediaPlayer
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import org.mp4parser.IsoFile
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import com.tellavo.rokid.intervalrecorder.Mp4Joiner

@Implements(MediaPlayer::class)
class Mp4MediaPlayer : ShadowMediaPlayer() {
    @Implementation
    override fun getVideoWidth(): Int = videoSize(sourceUri).first

    @Implementation
    override fun getVideoHeight(): Int = videoSize(sourceUri).second

    companion object {
        /**
         * Gives Robolectric's players each local file's real duration; one that is no MP4 fails as it
         * starts, and one that cannot be read throws from setDataSource, as on the device.
         */
        fun install() = setMediaInfoProvider { source ->
            val file = fileOf(source).also { if (!it.canRead()) throw FileNotFoundException("$it: open failed") }
            val ms = (Mp4Joiner.durationUs(file) / 1000L).toInt()
            MediaInfo(ms, 0).apply { if (ms == 0) scheduleErrorAtOffset(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED) }
        }

        private fun fileOf(source: DataSource): File {
            val text = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
            return File(Uri.parse(text).path ?: text)
        }

        private fun videoSize(uri: Uri?): Pair<Int, Int> = try {
            IsoFile(File(uri!!.path!!)).use { iso ->
                val header = iso.movieBox.getBoxes(TrackHeaderBox::class.java, true).first { it.width > 0 }
                header.width.toInt() to header.height.toInt()
            }
        } catch (_: Throwable) { 0 to 0 }
    }
}
