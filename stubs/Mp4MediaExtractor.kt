// Stand-in for the device's media framework: Robolectric's MediaExtractor knows only sources that a
// test registered, so this shadow reads the real tracks of the file for the calls the app makes.
package stubs

import android.media.MediaExtractor
import java.io.File
import java.io.IOException
import org.mp4parser.IsoFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor

@Implements(MediaExtractor::class)
class Mp4MediaExtractor : ShadowMediaExtractor() {
    private var tracks = 0

    @Implementation
    override fun setDataSource(path: String) {
        tracks = try {
            IsoFile(File(path)).use { it.movieBox.boxes.count { box -> box.type == "trak" } }
        } catch (error: Throwable) {
            throw IOException("Failed to instantiate extractor.", error)
        }
    }

    @Implementation
    override fun getTrackCount(): Int = tracks
}
