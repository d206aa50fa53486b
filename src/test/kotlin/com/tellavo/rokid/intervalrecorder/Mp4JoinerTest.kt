/*
 * Encodes real clips, then checks Mp4Joiner's duration reading, compacting and joining by parsing
 * the results and having ffmpeg decode them. Durations are compared within 0.1 s, and track counts
 * come from the trak boxes in the output.
 */
package com.tellavo.rokid.intervalrecorder

import android.os.Environment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mp4parser.IsoFile
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.FfmpegMediaRecorder

@RunWith(RobolectricTestRunner::class)
class Mp4JoinerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * clip, join and the parentFile check all use this Movies folder, so it must exist before the
     * first clip is encoded.
     */
    private val folder = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!.also { it.mkdirs() }

    private fun clip(name: String, seconds: Double) = File(folder, name).also { FfmpegMediaRecorder.encode(it, seconds) }
    private fun seconds(file: File) = Mp4Joiner.durationUs(file) / 1_000_000.0
    /**
     * Counts trak boxes directly under the movie box: one per track.
     */
    private fun tracks(file: File) = IsoFile(file).use { iso -> iso.movieBox.boxes.count { it.type == "trak" } }

    /** ffmpeg decodes the whole file without a complaint. */
    private fun assertDecodes(file: File) {
        // Needs ffmpeg on the PATH. Decoding to the null muxer at error level logs only problems,
        // and stderr is merged into the output that gets read.
        val process = ProcessBuilder("ffmpeg", "-v", "error", "-i", file.path, "-f", "null", "-").redirectErrorStream(true).start()
        val log = process.inputStream.bufferedReader().readText()
        // A clean decode means exit code 0 and an empty log. The log is the message when the exit
        // code differs.
        assertEquals(log, 0, process.waitFor())
        assertEquals("", log)
    }

    @Test fun durationIsReadFromTheFileAndZeroForOtherFiles() {
        assertEquals(5.0, seconds(clip("a.mp4", 5.0)), 0.1)
        // Text that is not an MP4 and a missing file both land in durationUs's catch and give 0.
        assertEquals(0L, Mp4Joiner.durationUs(File(folder, "notes.mp4").also { it.writeText("not a movie") }))
        assertEquals(0L, Mp4Joiner.durationUs(File(folder, "missing.mp4")))
    }

    @Test fun compactKeepsTheRangesOfBothTracksFromTheKeyFrameBefore() {
        val source = clip("long.mp4", 20.0)
        val output = File(folder, "long_kept.mp4")
        val written = Mp4Joiner.compact(source, output, listOf(2_500_000L..6_000_000L, 12_000_000L..15_000_000L))
        // 2.5 s starts on the key frame at 2 s: 4 s + 3 s.
        assertEquals(7.0, seconds(output), 0.1)
        // compact returns the longest track's duration, which must match the duration in the
        // written file's header.
        assertEquals(seconds(output), written / 1_000_000.0, 0.1)
        assertEquals(2, tracks(output))
        assertDecodes(output)
    }

    @Test fun joinWritesSlicesInOrderIntoANewFileBesideTheSession() {
        val first = clip("first.mp4", 4.0)
        val second = clip("second.mp4", 3.0)
        // The first slice expects 1 s to 3 s, 2 s assuming a key frame at 1 s, and Long.MAX_VALUE
        // takes all 3 s of the second clip, giving 5 s.
        val slices = listOf(Mp4Joiner.Slice(first, 1_000_000L, 3_000_000L), Mp4Joiner.Slice(second, 0L, Long.MAX_VALUE))
        val saved = Mp4Joiner.join(context, slices)
        assertEquals(folder, saved.parentFile)
        assertEquals(5.0, seconds(saved), 0.1)
        assertEquals(2, tracks(saved))
        assertDecodes(saved)
        // A second join within the same second gets the same stamp, so it must take a numbered
        // name and leave the first file in place.
        val again = Mp4Joiner.join(context, slices)
        assertNotEquals(saved, again)
        assertTrue(saved.exists())
    }
}
