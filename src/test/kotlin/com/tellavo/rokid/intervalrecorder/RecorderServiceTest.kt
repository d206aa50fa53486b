/*
 * Builds session folders by hand (an index JSON, 2 s encoded clips, stray files), relaunches, and
 * reads the durations the save menu offers. The recorded lengths and marks come from the index,
 * not from the clips. It also drives a camera error and races between pause or stop and a starting
 * camera. Those races block the service's camera handler thread with latches so commands arrive at
 * chosen points of a segment start.
 */
package com.tellavo.rokid.intervalrecorder

import android.content.Intent
import android.hardware.camera2.CameraManager
import android.os.Looper
import java.io.File
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Device
import stubs.FfmpegMediaRecorder

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-land")
class RecorderServiceTest {
    private val printed = mutableListOf<String>()
    private val device = Device(print = { printed += it })
    /**
     * Created before any relaunch so recovery finds the folder and whatever the test puts in it.
     */
    private val session = File(device.movies, "smartcam_session").also { it.mkdirs() }

    @After fun stopLicenceServer() = device.licence.stop()

    private fun assertShows(text: String) = printed.last().let { assertTrue(it, it.contains(text)) }
    /**
     * Every clip really lasts 2 s whatever the index says.
     */
    private fun clip(name: String) = File(session, name).also { FfmpegMediaRecorder.encode(it, 2.0) }
    /**
     * The index holds session_start 1 and the items under key: "segments" for the current layout,
     * "clips" for the older one.
     */
    private fun writeIndex(key: String, vararg items: JSONObject) =
        File(session, "session_index.json").writeText(JSONObject().put("session_start", 1L).put(key, JSONArray(items.toList())).toString())

    /**
     * The file name uses %06d, so sequence 3 gives segment_000003.mp4. cadence_minute is always
     * sequence − 1, and recorded_duration_us is the claimed length, not the clip's.
     */
    private fun segment(sequence: Int, seconds: Long, marks: List<Long> = emptyList(), extended: Boolean = false, anchorUs: Long = 0L) =
        JSONObject().put("file", clip(String.format("segment_%06d.mp4", sequence)).name).put("sequence", sequence)
            .put("cadence_minute", sequence - 1).put("recorded_duration_us", seconds * 1_000_000L).put("extended", extended)
            .put("anchor_start_us", anchorUs).put("marks_us", JSONArray(marks)).put("compact", false)

    @Test fun recoveredModernIndexGivesMergedMarksShiftedWindowsAndCadence() {
        writeIndex("segments",
            segment(1, 60, marks = listOf(5_000_000L, 12_000_000L)), // 0..15 and 2..22 merge: 22 s
            segment(2, 65, extended = true), // 0..10
            segment(3, 35, anchorUs = 30_000_000L), // after an extended segment 30..35
            segment(4, 60), segment(5, 60), segment(6, 60)) // 10 s each; cadence 3 and 5 as well
        device.step("relaunch")
        // The expected 1-minute total is 22 + 10 + 5 + 3 × 10 = 67 s, and cadences 0 and 3, or 0
        // and 5, give 22 + 10 = 32 s.
        assertShows("[1 MIN INTERVAL · 01:07 · PRO] [3 MIN INTERVAL · 00:32*] [5 MIN INTERVAL · 00:32 · PRO]")
    }

    @Test fun recoveredLegacyClipsAreTakenWholeWithTheirMarks() {
        writeIndex("clips",
            JSONObject().put("file", clip("clip_1.mp4").name).put("sequence", 1).put("cadence_minute", 1).put("marked", true),
            JSONObject().put("file", clip("clip_2.mp4").name).put("sequence", 2).put("cadence_minute", 2))
        device.step("relaunch")
        // Legacy clips count whole at 2 s each: the 1-minute option sums both to 4 s, and the
        // 3-minute option counts one.
        assertShows("[1 MIN INTERVAL · 00:04 · PRO] [3 MIN INTERVAL · 00:02*]")
    }

    @Test fun unlistedFilesAreAdoptedByNameAndBrokenOnesDropped() {
        // A segment missing from the index must be adopted with sequence 7 and cadence minute 6.
        // The .tmp file and the 16 KB of non-MP4 bytes must be deleted.
        clip("segment_000007.mp4")
        val temp = clip("segment_000008.tmp.mp4")
        val small = File(session, "segment_000009.mp4").also { it.writeBytes(ByteArray(16_384)) }
        device.step("relaunch")
        assertShows("[1 MIN INTERVAL · 00:02 · PRO] [3 MIN INTERVAL · 00:02*]")
        assertFalse(temp.exists())
        assertFalse(small.exists())
        val listed = JSONObject(File(session, "session_index.json").readText()).getJSONArray("segments").getJSONObject(0)
        assertEquals(7, listed.getInt("sequence"))
        assertEquals(6, listed.getInt("cadence_minute"))
    }

    @Test fun cameraErrorEndsInTheSaveMenu() {
        // Without the camera that Device registered as "0", starting to record fails with a toast
        // and the save menu opens.
        shadowOf(device.app.getSystemService(CameraManager::class.java)).removeCamera("0")
        device.step("relaunch")
        assertShows("toast: Camera error: Cannot prepare camera: No camera found\n  [TOTAL RECALL · PRO]")
    }

    @Test fun pauseAndStopWhileTheCameraStartsAbandonTheStart() {
        device.run("relaunch wait:3 enter")
        assertShows("[RESUME*]")
        // Pausing while the camera opens must end paused, and stopping must end in a menu that
        // counts only the first 3 s. No second segment file may exist.
        whileCameraStarts(RecorderService.CMD_TOGGLE_PAUSE)
        assertShows("[RESUME*]")
        whileCameraStarts(RecorderService.CMD_STOP_TO_MENU)
        assertShows("[3 MIN INTERVAL · 00:03*]")
        assertEquals(listOf("segment_000001.mp4"), session.list()!!.filter { it.endsWith(".mp4") })
    }

    @Test fun pauseAsTheNextSegmentStartsAbandonsThatStart() {
        device.run("relaunch wait:3")
        val service = device.service!!.get()
        val stopped = CountDownLatch(1)
        val gate = CountDownLatch(1)
        // Segment 1 ends, then the camera thread waits, so the next start stays queued behind it.
        service.endSegment.run()
        // The posted task signals that the camera thread has reached it, then blocks that thread
        // until gate opens.
        service.cameraHandler.post { stopped.countDown(); gate.await() }
        stopped.await()
        // Runs the main-thread work left by the segment end, so the next start is queued behind
        // the blocked task.
        shadowOf(Looper.getMainLooper()).idle()
        // The pause arrives while that start is still waiting on the camera thread.
        service.onStartCommand(Intent(RecorderService.CMD_TOGGLE_PAUSE), 0, 100)
        gate.countDown()
        device.step("wait:1")
        assertShows("[RESUME*]")
        // The queued start was abandoned: neither recording nor a busy camera remains, and enter
        // resumes normally.
        assertFalse(service.recording || service.cameraBusy)
        device.step("enter")
        assertShows("[PAUSE*]")
        assertTrue(service.recording)
    }

    /** Resumes, then sends [command] while the camera is opening for the new segment. */
    private fun whileCameraStarts(command: String) {
        val service = device.service!!.get()
        val first = CountDownLatch(1)
        val second = CountDownLatch(1)
        val opening = CountDownLatch(1)
        // Blocks the camera thread so the segment start that the resume posts queues behind this
        // task.
        service.cameraHandler.post { first.await() }
        service.onStartCommand(Intent(RecorderService.CMD_TOGGLE_PAUSE), 0, 100)
        // Queued behind the segment start, ahead of the camera's opened callback.
        service.cameraHandler.post { opening.countDown(); second.await() }
        // Releasing first lets the start run, and opening then shows that it has finished.
        first.countDown()
        opening.await()
        // At this point the camera is opening and no recording has begun.
        assertTrue(service.cameraBusy && !service.recording)
        service.onStartCommand(Intent(command), 0, 101)
        // Lets the camera finish opening after the command, and the one-second wait settles the
        // outcome.
        second.countDown()
        device.step("wait:1")
    }
}
