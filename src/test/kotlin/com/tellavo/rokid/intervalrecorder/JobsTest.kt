/*
 * Drives the app end to end through Device, mostly with key scripts such as "wait:61" or "right
 * enter", and checks the screen text printed after each step together with the files left in the
 * session folder. Device waits 500 ms before every key, so recorded lengths in these tests include
 * those half seconds. Segment and saved-video lengths are read back from their MP4 headers. A
 * fixed 640x360 dp landscape screen keeps layout and video scaling the same on every run.
 */
package com.tellavo.rokid.intervalrecorder

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManager
import android.widget.Button
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLegacyCanvas
import stubs.Device
import stubs.FfmpegMediaRecorder

/** One test a job of shared/PLAN.md, each run from the launcher's steps on the device stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-land")
class JobsTest {
    private val printed = mutableListOf<String>()
    /**
     * Device prints "> command" plus the screen after every step. Collecting it here lets each
     * assertion look only at the newest screen.
     */
    private val device = Device(print = { printed += it })
    private val session get() = File(device.movies, "smartcam_session")
    /**
     * main is set only by a launch or relaunch step, so the !! throws if a test reads activity
     * before relaunching.
     */
    private val activity get() = device.main!!.get()

    @After fun stopLicenceServer() = device.licence.stop()

    /** What the last step printed. */
    private fun screen() = printed.last()
    /**
     * The screen text is also the failure message, so a mismatch shows everything that was
     * printed.
     */
    private fun assertShows(text: String) = screen().let { assertTrue(it, it.contains(text)) }
    /**
     * durationUs gives 0 for a missing or unreadable file, so a broken segment fails the 0.2 s
     * tolerance instead of throwing.
     */
    private fun seconds(file: File) = Mp4Joiner.durationUs(file) / 1_000_000.0

    @Test fun launchRecordsSegmentsOfOneMinute() {
        device.step("relaunch")
        // Expects MARK disabled, PAUSE focused, a 00:00 recording clock, a second mm:ss field and
        // the 80% that Device's startup battery broadcast sets.
        assertTrue(Regex("""\[MARK-] \[PAUSE\*] \[STOP] \[PRO] rec 00:00 \d\d:\d\d 80%""").containsMatchIn(screen()))
        device.step("wait:61")
        assertShows("rec 01:01")
        // After 61 s the first segment is closed at 60 s, within 0.2 s, and the session index
        // already names it.
        assertEquals(60.0, seconds(File(session, "segment_000001.mp4")), 0.2)
        assertTrue(File(session, "session_index.json").readText().contains("segment_000001.mp4"))
    }

    @Test fun oldSegmentsAreTrimmedToTheirKeptWindows() {
        device.step("relaunch")
        // 245 s is four full minutes and 5 s. By then segment 1 is gone, a 10 s _kept file holds
        // what stays of it, and segment 2 is still a whole minute.
        device.step("wait:245")
        assertFalse(File(session, "segment_000001.mp4").exists())
        assertEquals(10.0, seconds(File(session, "segment_000001_kept.mp4")), 0.2)
        assertEquals(60.0, seconds(File(session, "segment_000002.mp4")), 0.2)
    }

    @Test fun pauseFinishesTheSegmentAndResumeStartsANewOne() {
        device.step("relaunch")
        // 4.5 s of waiting plus the 500 ms Device adds before "enter" puts the pause at exactly
        // 5.0 s, the length asserted for segment 1.
        device.run("wait:4.5 enter")
        assertShows("[MARK-] [RESUME*] [STOP] [PRO] rec 00:05")
        assertEquals(5.0, seconds(File(session, "segment_000001.mp4")), 0.2)
        // While paused the clock stays at 00:05 even though 10 s pass.
        device.step("wait:10")
        assertShows("rec 00:05")
        // Resume, then 2.5 s: 5 s + 2.5 s shows as 00:07. The following "right enter" adds two
        // more 500 ms waits, so segment 2 is 2.5 + 0.5 + 0.5 = 3.5 s long.
        device.run("enter wait:2.5")
        assertShows("[PAUSE*] [STOP] [PRO] rec 00:07")
        device.run("right enter")
        assertEquals(3.5, seconds(File(session, "segment_000002.mp4")), 0.2)
    }

    @Test fun stopShowsTheSaveMenuWithDurationsFromTheSession() {
        device.step("relaunch")
        // 64 s of waiting plus two 500 ms key waits gives a 65 s session before the menu opens.
        // The 3-minute option is the focused one and the only interval without the PRO tag.
        device.run("wait:64 right enter")
        assertShows("[TOTAL RECALL · PRO] [MARKED ONLY · PRO] [1 MIN INTERVAL · 00:15 · PRO] " +
            "[3 MIN INTERVAL · 00:10*] [5 MIN INTERVAL · 00:10 · PRO] [DISCARD]")
    }

    @Test fun savingTheThreeMinuteIntervalWritesOneVideoAndCloses() {
        device.step("relaunch")
        // The second "enter" saves the focused 3-minute option. There must be exactly one saved
        // video, 10 s long, and the session folder must be gone.
        device.run("wait:64 right enter enter")
        val saved = device.savedVideos().single()
        assertShows("toast: Saved ${saved.name}\n  home screen")
        assertEquals(10.0, seconds(saved), 0.2)
        assertFalse(session.exists())
    }

    @Test fun discardDeletesTheSessionAndCloses() {
        device.step("relaunch")
        // From the focused 3-minute option, two downs pass the 5-minute option and land on
        // DISCARD.
        device.run("wait:5 right enter down down enter")
        assertShows("toast: Recording discarded\n  home screen")
        assertFalse(session.exists())
        assertTrue(device.savedVideos().isEmpty())
    }

    @Test fun proActionsWithoutALicenceOpenTheProPanel() {
        device.step("relaunch")
        // MARK is clicked directly instead of through keys, and "wait:0" only settles and prints.
        activity.findViewById<Button>(R.id.mark).performClick()
        device.step("wait:0")
        assertShows("CODE SC-")
        // Back leaves the panel, 3 s more are recorded, then STOP opens the save menu.
        device.run("back wait:3 right enter")
        // Each option tagged PRO is focused and pressed. Without a licence it must open the code
        // panel, and back must return to the menu with DISCARD shown.
        listOf(R.id.save_total_recall, R.id.save_marked_only, R.id.save_one_min, R.id.save_five_min).forEach {
            activity.findViewById<Button>(it).requestFocus()
            device.step("enter")
            assertShows("CODE SC-")
            device.step("back")
            assertShows("[DISCARD]")
        }
        // None of those presses may save or join anything: segment 1 stays and no video exists.
        assertTrue(File(session, "segment_000001.mp4").exists())
        assertTrue(device.savedVideos().isEmpty())
    }

    @Test fun proPanelShowsTheCodeAndWaitsForTheLicenceServer() {
        device.step("relaunch")
        // From PAUSE, two rights reach PRO and enter opens its panel.
        device.run("right right enter")
        val code = Regex("CODE (SC-[0-9A-F]{5}-[0-9A-F]{5})").find(screen())!!.groupValues[1]
        assertShows("Waiting for approval CODE $code [WI-FI] [BACK*]")
        // The code on screen must be the one the licence server recorded as registered.
        assertTrue(device.licence.registered.containsKey(code))
        // After going offline and waiting 6 s, the panel shows the no-internet message and focus
        // is on WI-FI.
        device.run("offline wait:6")
        assertShows("No internet · connect Wi-Fi CODE $code [WI-FI*] [BACK]")
        device.step("enter")
        assertShows("opens android.settings.WIFI_SETTINGS")
        device.run("online back")
        assertShows("[PAUSE*] [STOP] [PRO]")
        // The test expects one more status check after 60 s, and another right after the activity
        // is paused and resumed.
        val checks = device.licence.statusChecks.get()
        device.step("wait:60")
        assertEquals(checks + 1, device.licence.statusChecks.get())
        device.main!!.pause().resume()
        device.step("wait:0.1")
        assertEquals(checks + 2, device.licence.statusChecks.get())
    }

    @Test fun backWhileRecordingKeepsTheFilesForTheNextLaunch() {
        device.step("relaunch")
        device.run("wait:5 back")
        // While finalizing, every button but PRO is shown disabled.
        assertShows("[MARK-] [PAUSE-] [STOP-] [PRO*] finalizing…")
        device.step("wait:2")
        assertShows("home screen")
        assertTrue(File(session, "segment_000001.mp4").exists())
        // After the relaunch the first "enter" saves. The saved video is 5.5 s long, the 5 s wait
        // plus the 500 ms before back, and a new recording starts at 00:00.
        device.run("relaunch enter")
        val saved = device.savedVideos().single()
        assertShows("toast: Saved ${saved.name}\n  [MARK-] [PAUSE*] [STOP] [PRO] rec 00:00")
        assertEquals(5.5, seconds(saved), 0.2)
    }

    @Test fun closingTheTaskKeepsTheFiles() {
        device.step("relaunch")
        // close-task calls the service's onTaskRemoved and then finishes the activity.
        device.run("wait:5 close-task")
        assertShows("home screen")
        assertTrue(File(session, "segment_000001.mp4").exists())
        device.step("relaunch")
        // No key came before closing, so the recovered session is 5 s, not the 5.5 s of the back
        // test.
        assertShows("[3 MIN INTERVAL · 00:05*]")
    }

    @Test fun batteryShowsPercentLevelAndBolt() {
        device.step("relaunch")
        device.step("battery:50")
        assertShows("50%")
        val icon = activity.findViewById<View>(R.id.rokid_battery_icon)
        // Lays the icon out at 20x40 and draws it into a fresh bitmap, so the shadow canvas
        // records the last rectangle drawn and whether any path was drawn.
        fun draw() = Canvas(Bitmap.createBitmap(20, 40, Bitmap.Config.ARGB_8888)).also { icon.layout(0, 0, 20, 40); icon.draw(it) }
        val level = shadowOf(draw()) as ShadowLegacyCanvas
        val fill = level.lastDrawnRect
        // With the test's constants the usable height is 40 − 6.5 − 6.6 = 26.9 px, so at 50% the
        // fill is expected to be about 13.45 px.
        assertEquals(0.5f, (fill.bottom - fill.top) / (40f - 2 * 2.6f * 1.25f - (4f + 2.6f)), 0.01f)
        // Discharging draws no path. Once charging, a path must be drawn.
        assertFalse(level.hasDrawnPath())
        device.step("battery:50:charging")
        assertTrue((shadowOf(draw()) as ShadowLegacyCanvas).hasDrawnPath())
    }

    @Test fun idleRecordingScreenDimsAndAKeyRestoresIt() {
        device.step("relaunch")
        val pause = activity.findViewById<Button>(R.id.pause)
        val normalText = pause.textColors.defaultColor
        // At 29 s the brightness is still untouched. By 30.5 s it is 0.25 and the button text uses
        // the dimmed colour.
        device.step("wait:29")
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness)
        device.step("wait:1.5")
        assertEquals(0.25f, activity.window.attributes.screenBrightness)
        assertEquals(activity.getColorStateList(R.color.button_text_dimmed).defaultColor, pause.textColors.defaultColor)
        // Any key, here up, brings back the normal brightness and text colour.
        device.step("up")
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness)
        assertEquals(normalText, pause.textColors.defaultColor)
    }

    @Test fun dpadMovesFocusInOrderClampedAndDebounced() {
        device.step("relaunch")
        device.step("wait:1")
        // The two rights go out with no wait between them, so only the first moves focus and the
        // second falls inside the debounce. The "wait:1" before them keeps the first press clear
        // of the launch.
        device.key(Device.KEYS.getValue("right"))
        device.key(Device.KEYS.getValue("right"))
        device.step("wait:0")
        assertShows("[PAUSE] [STOP*] [PRO]")
        // Focus ends on PRO, the rightmost button, and goes no further.
        device.run("down right")
        assertShows("[PAUSE] [STOP] [PRO*]")
        // Left and two ups are expected to leave focus on PAUSE.
        device.run("left up up")
        assertShows("[PAUSE*] [STOP] [PRO]")
    }

    @Test fun videoPlayerFitsPausesClosesAndEndsWithTheVideo() {
        // On the 640x360 screen, a 480x360 clip fits at 480/640 = 0.75 across and 360/360 = 1.0
        // down.
        val clip = File(device.movies, "clip.mp4").also { FfmpegMediaRecorder.encode(it, 4.0, size = "480x360") }
        device.play(clip)
        device.step("wait:0")
        assertShows("video: playing 00:00/00:04 480x360 scale 0.75x1.0")
        device.player!!.pause()
        device.step("wait:1")
        assertShows("video: paused 00:00")
        device.player!!.resume()
        device.step("wait:0")
        assertShows("video: playing")
        // The expected screen is paused at 00:00 after "enter" and 3 s. The next "enter left" must
        // leave the player for the home screen.
        device.run("enter wait:3")
        assertShows("video: paused 00:00")
        device.run("enter left")
        assertShows("home screen")
        device.play(clip)
        // A 4 s clip left to play for 4.5 s has ended, and the player has closed.
        device.step("wait:4.5")
        assertShows("home screen")
        // A missing file, a JSON file that is not a video, and a launch with no URI must each
        // close the player.
        device.step("play:deleted.mp4")
        assertShows("home screen")
        device.play(File(device.movies, "session_index.json").also { it.writeText("{}") })
        device.step("wait:1")
        assertShows("home screen")
        val noUri = Robolectric.buildActivity(VideoPlayerActivity::class.java).create().get()
        assertTrue(noUri.isFinishing)
    }
}
