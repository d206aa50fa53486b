/*
 * Checks three MainActivity behaviours through Device: repeated back presses send the exit command
 * once, the PRO panel moves focus only when connectivity changes, and the battery line scales
 * level by scale.
 */
package com.tellavo.rokid.intervalrecorder

import android.content.Intent
import android.os.BatteryManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Device

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-land")
class MainActivityTest {
    private val printed = mutableListOf<String>()
    private val device = Device(print = { printed += it })

    @After fun stopLicenceServer() = device.licence.stop()

    private fun assertShows(text: String) = printed.last().let { assertTrue(it, it.contains(text)) }

    /** Commands the activity sent that the device has not yet handed to the service. */
    private fun sentCommands() = generateSequence { shadowOf(device.app).nextStartedService }.map { it.action }.toList()

    @Test fun repeatedBackSendsExitPreserveOnce() {
        device.run("relaunch wait:2")
        val activity = device.main!!.get()
        // Both presses come before any settle, so they stay queued. The queue must hold
        // CMD_EXIT_PRESERVE once, and tearing the activity down must add nothing.
        activity.onBackPressed()
        activity.onBackPressed()
        assertEquals(listOf(RecorderService.CMD_EXIT_PRESERVE), sentCommands())
        device.main!!.pause().stop().destroy()
        assertEquals(emptyList<String>(), sentCommands())
    }

    @Test fun proPanelMovesFocusOnlyWhenConnectivityChanges() {
        device.run("relaunch right right enter")
        assertShows("[WI-FI] [BACK*]")
        // Left moves focus to WI-FI. A status check 6 s later with connectivity unchanged must
        // leave it there.
        device.run("left wait:6")
        assertShows("Waiting for approval CODE SC-")
        assertShows("[WI-FI*] [BACK]")
        // Going offline has already happened before "right" moves focus to BACK, so the next check
        // must keep BACK. Going online after "left" must also leave BACK focused.
        device.run("offline wait:6 right wait:4")
        assertShows("No internet · connect Wi-Fi CODE SC-")
        assertShows("[WI-FI] [BACK*]")
        device.run("left online wait:4")
        assertShows("[WI-FI] [BACK*]")
    }

    @Test fun batteryLineScalesTheLevelAndShowsUnknown() {
        device.step("relaunch")
        fun send(intent: Intent) { device.app.sendBroadcast(intent); device.step("wait:0") }
        // A level of 45 on a scale of 50 shows 45 * 100 / 50 = 90%.
        send(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50))
        assertShows(" 90%")
        // A broadcast with a scale but no level shows "--%".
        send(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_SCALE, 100))
        assertShows(" --%")
    }
}
