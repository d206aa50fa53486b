/*
 * Runs the recorder's on-screen controller. It starts RecorderService once camera and microphone
 * permission is granted, sends each button choice to the service as an intent action, and rebuilds
 * the screen from STATUS broadcasts whose "mode" extra picks the recording controls, the save menu
 * or finishing. A local mode string together with stopRequested and exitFinalizeRequested decides
 * which controls are enabled and whether leaving asks the service to preserve the recording.
 * ActivationManager results unlock premium controls; the activation panel polls connectivity and
 * activation while it is open, and a one-minute timer rechecks in the background. After 30 seconds
 * without key input the recording screen dims, and D-pad keys move focus between controls with a
 * debounce.
 */
package com.tellavo.rokid.intervalrecorder

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Recording controller.
 *
 * The activity only routes button events into RecorderService; it never calls
 * pause/resume/stop on the camera or MediaRecorder directly.
 */
class MainActivity : Activity() {

    private lateinit var recordingRow: LinearLayout
    private lateinit var recordingPanel: LinearLayout
    private lateinit var rokidBatteryStatus: LinearLayout
    private lateinit var saveMenu: LinearLayout
    private lateinit var proPanel: LinearLayout
    private lateinit var wifiPanel: LinearLayout
    private lateinit var mark: Button
    private lateinit var pause: Button
    private lateinit var stop: Button
    private lateinit var proButton: Button
    private lateinit var proIndicator: TextView
    private lateinit var details: TextView
    private lateinit var currentTime: TextView
    private lateinit var rokidBattery: TextView
    private lateinit var rokidBatteryIcon: BatteryIndicatorView
    private lateinit var totalRecallOption: Button
    private lateinit var markedOnlyOption: Button
    private lateinit var oneMinuteOption: Button
    private lateinit var threeMinuteOption: Button
    private lateinit var fiveMinuteOption: Button
    private lateinit var discardOption: Button
    private lateinit var proStatus: TextView
    private lateinit var proCode: TextView

    /**
     * Set once the LAUNCH start has been sent, so later onStart calls and permission results do
     * not launch the service again from this activity instance.
     */
    private var launchSent = false
    /**
     * Set by the stop button and cleared only when showRecording starts a new session; it keeps
     * onDestroy from sending EXIT_PRESERVE after an explicit stop and keeps hideProPanel from
     * re-enabling the controls.
     */
    private var stopRequested = false
    /**
     * True while the dim button style and the lowered window brightness are applied.
     */
    private var dimmed = false
    /**
     * Copied from the "recovery" extra of the latest status broadcast and forwarded with the SAVE
     * request.
     */
    private var menuIsRecovery = false
    /**
     * The last mode reported by the service; "starting" is outside ACTIVE_RECORDER_MODES, so the
     * first "recording" update counts as a new session.
     */
    private var mode = "starting"
    private var proActivated = false
    /**
     * elapsedRealtime of the last accepted D-pad move; starting at zero lets the first press
     * through.
     */
    private var lastNavigationMs = 0L

    /**
     * Guards requestFinalizedExit so EXIT_PRESERVE and the grace timer run only once until a new
     * session clears it.
     */
    private var exitFinalizeRequested = false

    private lateinit var activation: ActivationManager
    /**
     * True from the call to activation.check until its result is applied, so checks never overlap.
     */
    private var activationCheckInFlight = false
    private var activationPollingEnabled = false
    /**
     * Null means unknown, so the first poll after polling starts always sets focus.
     */
    private var lastActivationInternetState: Boolean? = null
    /**
     * Locale.US keeps the 24-hour clock in ASCII digits whatever the device locale.
     */
    private val clockFormat = SimpleDateFormat("HH:mm", Locale.US)
    /**
     * Every handler posts to the main looper, so each runnable may touch views; separate handlers
     * let each timer be cancelled by itself.
     */
    private val clockHandler = Handler(Looper.getMainLooper())
    private val dimHandler = Handler(Looper.getMainLooper())
    private val exitHandler = Handler(Looper.getMainLooper())
    private val activationHandler = Handler(Looper.getMainLooper())
    private val entitlementHandler = Handler(Looper.getMainLooper())

    /**
     * Ignores broadcasts without a "mode" extra; otherwise it stores the mode, refreshes the
     * labels and then chooses the screen.
     */
    private val updates = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            val nextMode = intent.getStringExtra("mode") ?: return
            val previousMode = mode
            // Read before mode is overwritten; for example "starting" followed by "recording"
            // gives true and so opens a new session.
            val wasIdle = previousMode !in ACTIVE_RECORDER_MODES
            mode = nextMode; menuIsRecovery = intent.getBooleanExtra("recovery", false)
            details.text = intent.getStringExtra("details") ?: "rec 00:00"
            oneMinuteOption.text = "1 MIN INTERVAL · ${intent.getStringExtra("one_duration") ?: "00:00"}"
            threeMinuteOption.text = "3 MIN INTERVAL · ${intent.getStringExtra("three_duration") ?: "00:00"}"
            fiveMinuteOption.text = "5 MIN INTERVAL · ${intent.getStringExtra("five_duration") ?: "00:00"}"
            updateSaveMenuEntitlements()
            // While the activation panel is open, only entitlements refresh: the panel stays up
            // and no toast is shown, except that "done" still finishes the activity.
            if (proPanel.visibility == View.VISIBLE && nextMode != "done") {
                updateEntitlements()
                return
            }

            // Show a status only when it is non-blank. "menu", "done" and the "recording" update that
            // starts a new session after a recovery save or discard carry one.
            intent.getStringExtra("status")?.takeIf { it.isNotBlank() }?.let { Toast.makeText(this@MainActivity, it, Toast.LENGTH_LONG).show() }
            // A "recording" update after "paused" or after an idle mode passes newSession=true,
            // which clears the stop and exit flags and moves focus; "recording" after "recording"
            // keeps the current focus.
            when (nextMode) {
                "saving", "pausing" -> showRecording(false, false, false)
                "recording" -> showRecording(true, wasIdle || previousMode == "paused", false)
                "paused" -> showRecording(true, false, true)
                "stopping" -> showRecording(false, false, false)
                "menu" -> showMenu()
                "done" -> {
                    // Ends the activity; onDestroy sends nothing for "done".
                    finish()
                }
            }
        }
    }

    /**
     * Turns battery broadcasts into a percentage and a charging flag for the status readout.
     */
    private val batteryUpdates = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != Intent.ACTION_BATTERY_CHANGED) return
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Example: level 45 and scale 50 give 90; a missing level or scale yields -1, shown as
            // "--%".
            val percent = if (level >= 0 && scale > 0) (level * 100 / scale).coerceIn(0, 100) else -1
            rokidBattery.text = if (percent >= 0) "$percent%" else "--%"
            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
            val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
            // The icon shows charging only when a power source is plugged in and the status is
            // charging or full.
            rokidBatteryIcon.setBattery(percent, plugged && (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL))
        }
    }

    /**
     * Reposts itself every ENTITLEMENT_CHECK_MS; onStart schedules it and onStop removes it,
     * whether or not the panel is open.
     */
    private val entitlementChecker = object : Runnable {
        override fun run() { checkActivation(); entitlementHandler.postDelayed(this, ENTITLEMENT_CHECK_MS) }
    }

    /**
     * Returns without rescheduling once polling is off or the panel is hidden.
     */
    private val activationPoller = object : Runnable {
        override fun run() {
            if (!activationPollingEnabled || proPanel.visibility != View.VISIBLE) return
            val internetAvailable = hasInternetConnection()
            updateActivationConnectivityFocus(internetAvailable)
            // Offline, it retries after 3 s; online, it runs a check that allows server
            // reactivation, and checkActivation schedules the next poll 5 s later while still not
            // activated.
            if (!internetAvailable) {
                proStatus.text = "No internet · connect Wi-Fi"
                scheduleActivationPoll(CONNECTIVITY_RETRY_MS)
            } else {
                proStatus.text = "Checking activation"
                checkActivation(allowServerReactivation = true)
            }
        }
    }

    /**
     * Refreshes the clock and reposts itself every second until onStop removes it.
     */
    private val clockTicker = object : Runnable {
        override fun run() {
            currentTime.text = clockFormat.format(Date())
            clockHandler.postDelayed(this, 1000L)
        }
    }

    /**
     * Rechecks the screen when it fires, since a panel or menu may have opened after it was
     * scheduled.
     */
    private val dimRunnable = Runnable { if (isMainRecordingScreen()) applyBrightness(true) }


    /**
     * Disables all controls, asks the service to finalize and preserve the recording, and finishes
     * after EXIT_GRACE_MS unless a "done" broadcast has already finished the activity.
     */
    private fun requestFinalizedExit() {
        if (exitFinalizeRequested) return
        exitFinalizeRequested = true
        mark.isEnabled = false
        pause.isEnabled = false
        stop.isEnabled = false
        details.text = "finalizing…"
        sendCommand("com.tellavo.rokid.intervalrecorder.EXIT_PRESERVE")
        // Cancelled in onDestroy so it never fires after the activity is gone.
        exitHandler.postDelayed({ if (!isFinishing) finish() }, EXIT_GRACE_MS)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display on; dimming is handled separately by window brightness.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)
        activation = ActivationManager(this)

        recordingRow = findViewById(R.id.recording_row)
        recordingPanel = findViewById(R.id.recording_panel)
        rokidBatteryStatus = findViewById(R.id.rokid_battery_status)
        saveMenu = findViewById(R.id.save_menu)
        proPanel = findViewById(R.id.pro_panel)
        wifiPanel = findViewById(R.id.wifi_panel)
        mark = findViewById(R.id.mark)
        pause = findViewById(R.id.pause)
        stop = findViewById(R.id.stop)
        proButton = findViewById(R.id.pro_button)
        proIndicator = findViewById(R.id.pro_indicator)
        details = findViewById(R.id.details)
        currentTime = findViewById(R.id.current_time)
        rokidBattery = findViewById(R.id.rokid_battery)
        rokidBatteryIcon = findViewById(R.id.rokid_battery_icon)
        totalRecallOption = findViewById(R.id.save_total_recall)
        markedOnlyOption = findViewById(R.id.save_marked_only)
        oneMinuteOption = findViewById(R.id.save_one_min)
        threeMinuteOption = findViewById(R.id.save_three_min)
        fiveMinuteOption = findViewById(R.id.save_five_min)
        discardOption = findViewById(R.id.discard_all)
        proStatus = findViewById(R.id.pro_status)
        proCode = findViewById(R.id.pro_code)
        wifiPanel.visibility = View.GONE
        // Uses the cached activation state so premium controls look right at once; the
        // checkActivation call below then refreshes it.
        proActivated = activation.cachedActivated()
        updateProPresentation()

        // Without activation, the mark button opens the activation panel instead of marking.
        mark.setOnClickListener { if (proActivated) sendCommand("com.tellavo.rokid.intervalrecorder.MARK") else showProPanel() }
        pause.setOnClickListener {
            // Mark and pause stay disabled until the next status broadcast re-enables them through
            // showRecording, so one toggle cannot be sent twice.
            mark.isEnabled = false; pause.isEnabled = false
            sendCommand("com.tellavo.rokid.intervalrecorder.TOGGLE_PAUSE")
        }
        stop.setOnClickListener {
            stopRequested = true
            mark.isEnabled = false; pause.isEnabled = false; stop.isEnabled = false
            sendCommand("com.tellavo.rokid.intervalrecorder.STOP_TO_MENU")
        }
        // Three-minute save and discard are always available; the other options go through
        // premiumSave.
        totalRecallOption.setOnClickListener { premiumSave("total_recall") }
        markedOnlyOption.setOnClickListener { premiumSave("marked_only") }
        oneMinuteOption.setOnClickListener { premiumSave("one_minute") }
        threeMinuteOption.setOnClickListener { save("three_minutes") }
        fiveMinuteOption.setOnClickListener { premiumSave("five_minutes") }
        discardOption.setOnClickListener { save("discard") }
        proButton.setOnClickListener { showProPanel() }
        findViewById<Button>(R.id.pro_wifi).setOnClickListener {
            // runCatching turns a missing Wi-Fi settings screen into a short toast.
            runCatching { startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }
                .onFailure { Toast.makeText(this, "Wi-Fi settings unavailable", Toast.LENGTH_SHORT).show() }
        }
        findViewById<Button>(R.id.pro_back).setOnClickListener { hideProPanel() }

        // Only asks for permissions here; the service launch waits for onStart or
        // onRequestPermissionsResult.
        requestNeededPermissions()
        checkActivation()
    }

    override fun onStart() {
        super.onStart()
        // Receivers live only between onStart and onStop, so the views update only while the
        // activity is visible.
        registerReceiver(updates, IntentFilter("com.tellavo.rokid.intervalrecorder.STATUS"))
        registerReceiver(batteryUpdates, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Removing before posting keeps a repeated onStart from running two clock loops.
        clockHandler.removeCallbacks(clockTicker)
        clockHandler.post(clockTicker)
        launchIfReady()
        resetDimTimer()
        entitlementHandler.removeCallbacks(entitlementChecker)
        // The first background check runs a minute later, since onCreate or onResume has just
        // checked.
        entitlementHandler.postDelayed(entitlementChecker, ENTITLEMENT_CHECK_MS)
    }

    /**
     * isInitialized guards a resume before proPanel is assigned; an open panel restarts polling,
     * otherwise a single check runs.
     */
    override fun onResume() { super.onResume(); if (::proPanel.isInitialized && proPanel.visibility == View.VISIBLE) startActivationPolling() else checkActivation() }
    override fun onStop() {
        // Undoes everything onStart scheduled and restores normal brightness so the window is not
        // left dim.
        stopActivationPolling()
        entitlementHandler.removeCallbacks(entitlementChecker)
        unregisterReceiver(updates)
        unregisterReceiver(batteryUpdates)
        clockHandler.removeCallbacks(clockTicker)
        dimHandler.removeCallbacks(dimRunnable)
        applyBrightness(false)
        super.onStop()
    }

    /**
     * Back first closes the activation panel; during recording, pausing or paused it finalizes the
     * exit; otherwise the default handling finishes the activity.
     */
    override fun onBackPressed() {
        if (proPanel.visibility == View.VISIBLE) {
            hideProPanel()
            return
        }
        if (mode in ACTIVE_RECORDER_MODES) {
            requestFinalizedExit()
            return
        }
        super.onBackPressed()
    }


    override fun onDestroy() {
        exitHandler.removeCallbacksAndMessages(null)
        // Ask the service to preserve the recording when the activity finishes without an explicit stop or exit.
        if (isFinishing && !stopRequested && !exitFinalizeRequested && mode != "menu" && mode != "saving" && mode != "done") {
            sendCommand("com.tellavo.rokid.intervalrecorder.EXIT_PRESERVE")
        }
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Any key press restores brightness and restarts the dim timer, on every screen.
        if (event.action == KeyEvent.ACTION_DOWN) resetDimTimer()
        // D-pad handling applies only to the recording and paused screens with the activation
        // panel closed.
        if (mode !in setOf("recording", "paused") || proPanel.visibility == View.VISIBLE) return super.dispatchKeyEvent(event)
        if (event.keyCode in FORWARD_KEYS || event.keyCode in BACKWARD_KEYS) {
            // Repeats are ignored and presses within NAVIGATION_DEBOUNCE_MS of the last move are
            // dropped, but the event is still consumed so the default focus search does not move
            // focus as well.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                val now = SystemClock.elapsedRealtime()
                if (now - lastNavigationMs >= NAVIGATION_DEBOUNCE_MS) {
                    lastNavigationMs = now
                    moveRecordingFocus(event.keyCode in FORWARD_KEYS)
                }
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Launches the service as soon as both permissions are granted.
        if (requestCode == PERMISSION_REQUEST && hasPermissions()) launchIfReady()
    }

    /**
     * Hides every other section, stops dimming, shows the activation code from ActivationManager
     * and starts polling.
     */
    private fun showProPanel() {
        leaveRecordingBrightnessMode()
        recordingPanel.visibility = View.GONE
        rokidBatteryStatus.visibility = View.GONE
        saveMenu.visibility = View.GONE
        wifiPanel.visibility = View.GONE
        proPanel.visibility = View.VISIBLE
        updateProPresentation()
        proStatus.text = "Checking activation"
        proCode.text = "CODE ${activation.activationCode}"
        startActivationPolling()
    }
    /**
     * With activeControls true, passing newSession as true clears stopRequested and
     * exitFinalizeRequested and moves focus back to the first control. After a stop or exit was
     * requested the controls stay disabled, so the request is not cleared or sent twice.
     */
    private fun hideProPanel() { stopActivationPolling(); proPanel.visibility = View.GONE; updateProPresentation(); if (mode == "menu") showMenu() else showRecording((mode == "recording" || mode == "paused") && !stopRequested && !exitFinalizeRequested, true, mode == "paused") }

    /**
     * Default checks do not allow server reactivation; only the panel's poller passes true.
     */
    private fun checkActivation(allowServerReactivation: Boolean = false) {
        if (activationCheckInFlight) {
            // Only one check at a time; retry shortly while the activation panel is polling.
            if (activationPollingEnabled) scheduleActivationPoll(ACTIVATION_BUSY_RETRY_MS)
            return
        }
        activationCheckInFlight = true
        // The result is applied on the UI thread, where the flag is cleared and the labels and
        // entitlements refresh.
        activation.check(allowServerReactivation) { result ->
            runOnUiThread {
                activationCheckInFlight = false
                proActivated = result.activated
                proStatus.text = result.message
                proCode.text = "CODE ${result.code}"
                updateProPresentation()
                updateEntitlements()
                // Once activated, no further poll is scheduled, though the panel stays open until
                // the user leaves it.
                if (activationPollingEnabled && proPanel.visibility == View.VISIBLE && !result.activated) {
                    scheduleActivationPoll(ACTIVATION_POLL_MS)
                }
            }
        }
    }

    /**
     * Clears the remembered connectivity so focus is set again, and runs the first poll
     * immediately.
     */
    private fun startActivationPolling() {
        activationPollingEnabled = true
        lastActivationInternetState = null
        activationHandler.removeCallbacks(activationPoller)
        activationHandler.post(activationPoller)
    }

    /**
     * Pending polls are removed, and the flag stops any callback that is already running from
     * rescheduling.
     */
    private fun stopActivationPolling() {
        activationPollingEnabled = false
        lastActivationInternetState = null
        activationHandler.removeCallbacks(activationPoller)
    }

    /**
     * Moves focus only when connectivity changes: to the Wi-Fi button when offline and to back
     * when online, so the user can move freely while the state holds.
     */
    private fun updateActivationConnectivityFocus(internetAvailable: Boolean) {
        if (lastActivationInternetState == internetAvailable) return
        lastActivationInternetState = internetAvailable
        findViewById<Button>(if (internetAvailable) R.id.pro_back else R.id.pro_wifi).requestFocus()
    }

    /**
     * Replaces any pending poll, so at most one is queued.
     */
    private fun scheduleActivationPoll(delayMs: Long) {
        if (!activationPollingEnabled || proPanel.visibility != View.VISIBLE) return
        activationHandler.removeCallbacks(activationPoller)
        activationHandler.postDelayed(activationPoller, delayMs)
    }

    /**
     * Reports only whether the active network declares the internet capability; it does not test
     * reachability.
     */
    private fun hasInternetConnection(): Boolean {
        val connectivity = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork ?: return false
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * The activation button appears only while not activated and the panel is hidden; the
     * indicator shows only when activated.
     */
    private fun updateProPresentation() {
        val showActivationButton = !proActivated && proPanel.visibility != View.VISIBLE
        proButton.visibility = if (showActivationButton) View.VISIBLE else View.GONE
        proButton.isEnabled = showActivationButton
        proIndicator.visibility = if (proActivated) View.VISIBLE else View.GONE
    }

    private fun updateEntitlements() {
        // Mark is re-enabled only while recording; showRecording keeps it disabled when paused.
        if (mode == "recording") mark.isEnabled = proActivated
        updateProPresentation()
        updateSaveMenuEntitlements()
    }

    /**
     * Locked options stay enabled and focusable at reduced alpha, so pressing them opens the
     * activation panel through premiumSave.
     */
    private fun updateSaveMenuEntitlements() {
        listOf(totalRecallOption, markedOnlyOption, oneMinuteOption, fiveMinuteOption).forEach { button ->
            val base = button.text.toString().removeSuffix(" · PRO")
            button.text = if (proActivated) base else "$base · PRO"
            button.isEnabled = true
            button.isFocusable = true
            button.alpha = if (proActivated) 1f else .28f
        }
        listOf(threeMinuteOption, discardOption).forEach {
            it.isEnabled = true
            it.isFocusable = true
            it.alpha = 1f
        }
    }

    /**
     * Starts the service as a foreground service only once, and only after both permissions are
     * granted.
     */
    private fun launchIfReady() {
        if (!hasPermissions() || launchSent) return
        launchSent = true
        startForegroundService(Intent(this, RecorderService::class.java).setAction("com.tellavo.rokid.intervalrecorder.LAUNCH"))
    }

    /**
     * activeControls enables pause and stop; newSession resets the stop and exit flags, sets focus
     * and restarts the dim timer.
     */
    private fun showRecording(activeControls: Boolean, newSession: Boolean, paused: Boolean) {
        proPanel.visibility = View.GONE
        wifiPanel.visibility = View.GONE
        updateProPresentation()
        rokidBatteryStatus.visibility = View.VISIBLE
        recordingPanel.visibility = View.VISIBLE
        recordingRow.visibility = View.VISIBLE
        saveMenu.visibility = View.GONE
        pause.text = if (paused) "RESUME" else "PAUSE"
        // Mark needs active controls, a running recording and activation.
        mark.isEnabled = activeControls && !paused && proActivated
        pause.isEnabled = activeControls
        stop.isEnabled = activeControls
        if (activeControls && newSession) {
            stopRequested = false
            exitFinalizeRequested = false
            if (proActivated) mark.requestFocus() else pause.requestFocus()
            resetDimTimer()
        } else if (activeControls && paused && !pause.hasFocus() && !stop.hasFocus()) {
            pause.requestFocus()
        }
    }

    /**
     * Focus starts on total recall when activated, otherwise on the free three-minute option.
     */
    private fun showMenu() {
        leaveRecordingBrightnessMode()
        proPanel.visibility = View.GONE
        wifiPanel.visibility = View.GONE
        updateProPresentation()
        updateSaveMenuEntitlements()
        rokidBatteryStatus.visibility = View.GONE
        recordingPanel.visibility = View.GONE
        saveMenu.visibility = View.VISIBLE
        (if (proActivated) totalRecallOption else threeMinuteOption).requestFocus()
    }

    /**
     * Saves with a premium option only when activated; otherwise it opens the activation panel.
     */
    private fun premiumSave(option: String) {
        if (proActivated) save(option) else showProPanel()
    }

    /**
     * Disables the controls until the service's next status broadcast, and passes the option name
     * and the recovery flag with SAVE.
     */
    private fun save(option: String) {
        leaveRecordingBrightnessMode()
        // Show the recording layout with disabled controls while the service saves or discards.
        saveMenu.visibility = View.GONE
        rokidBatteryStatus.visibility = View.VISIBLE
        recordingPanel.visibility = View.VISIBLE
        recordingRow.visibility = View.VISIBLE
        mark.isEnabled = false; pause.isEnabled = false; stop.isEnabled = false
        details.text = if (option == "discard") "discarding…" else "saving…"
        startService(Intent(this, RecorderService::class.java).setAction("com.tellavo.rokid.intervalrecorder.SAVE")
            .putExtra("save_option", option).putExtra("recovery", menuIsRecovery))
    }

    /**
     * Sends a bare action to RecorderService; the service decides what each action does.
     */
    private fun sendCommand(action: String) {
        startService(Intent(this, RecorderService::class.java).setAction(action))
    }

    private fun moveRecordingFocus(forward: Boolean) {
        // Focus order depends on state; without activation, the activation button is the last
        // stop.
        val controls = if (!proActivated) listOf(pause, stop, proButton) else if (mode == "paused") listOf(pause, stop) else listOf(mark, pause, stop)
        val current = controls.indexOfFirst { it.hasFocus() }.coerceAtLeast(0)
        // Ends clamp instead of wrapping, and no focus counts as index 0; for example, when
        // activated and recording with focus on pause (1), forward goes to stop (2) and a second
        // forward stays on stop.
        controls[(if (forward) current + 1 else current - 1).coerceIn(0, controls.lastIndex)].requestFocus()
    }

    /**
     * Restores brightness and starts a new 30 s countdown, but only on the main recording screen.
     */
    private fun resetDimTimer() {
        applyBrightness(false)
        dimHandler.removeCallbacks(dimRunnable)
        if (isMainRecordingScreen()) dimHandler.postDelayed(dimRunnable, DIM_TIMEOUT_MS)
    }

    /**
     * Cancels any pending dim and restores brightness before leaving the recording screen.
     */
    private fun leaveRecordingBrightnessMode() {
        dimHandler.removeCallbacks(dimRunnable)
        applyBrightness(false)
    }

    /** Dim only the persistent recording/pause controller view.  Save, discard,
     * Wi-Fi and activation must stay functionally normal. */
    private fun isMainRecordingScreen(): Boolean =
        mode in ACTIVE_RECORDER_MODES &&
            recordingPanel.visibility == View.VISIBLE &&
            proPanel.visibility != View.VISIBLE &&
            saveMenu.visibility != View.VISIBLE &&
            wifiPanel.visibility != View.VISIBLE

    private fun applyBrightness(enabled: Boolean) {
        // Returns early only when asked to undim while already undimmed; a repeated dim reapplies
        // the style and brightness.
        if (dimmed == enabled && !enabled) return
        dimmed = enabled
        applyControlStyle(enabled)
        val params = window.attributes
        if (!enabled) params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        else {
            // Scales the 0–255 system setting to 0–1; if it cannot be read, 1 is used, giving a
            // dim level of 0.25.
            val systemBrightness = runCatching { Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS) / 255f }.getOrDefault(1f)
            // Example: system brightness 128 gives about 0.50, and a quarter of that is about
            // 0.125; the floor of 0.01 keeps the screen from going fully black.
            params.screenBrightness = (systemBrightness * 0.25f).coerceIn(0.01f, 1f)
        }
        window.attributes = params
    }

    /**
     * Restyles only the recording controls; save and activation buttons keep their normal look.
     */
    private fun applyControlStyle(dimmed: Boolean) {
        val background = if (dimmed) R.drawable.button_dimmed else R.drawable.button
        val textColor = getColorStateList(if (dimmed) R.color.button_text_dimmed else R.color.button_text)
        listOf(mark, pause, stop, proButton).forEach { button ->
            button.setBackgroundResource(background)
            button.setTextColor(textColor)
        }
    }

    /**
     * Needs every permission in REQUIRED; one denial keeps the service from launching.
     */
    private fun hasPermissions(): Boolean = REQUIRED.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    private fun requestNeededPermissions() { if (!hasPermissions()) requestPermissions(REQUIRED, PERMISSION_REQUEST) }

    companion object {
        /**
         * Camera and microphone permissions are both needed before the service is launched.
         */
        private val REQUIRED = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        private const val PERMISSION_REQUEST = 42
        private const val DIM_TIMEOUT_MS = 30_000L
        private const val NAVIGATION_DEBOUNCE_MS = 400L
        private const val ACTIVATION_BUSY_RETRY_MS = 1_000L
        private const val CONNECTIVITY_RETRY_MS = 3_000L
        private const val ACTIVATION_POLL_MS = 5_000L
        private const val EXIT_GRACE_MS = 1_200L
        private const val ENTITLEMENT_CHECK_MS = 60_000L
        private val FORWARD_KEYS = setOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN)
        private val BACKWARD_KEYS = setOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP)
        /**
         * Modes in which the recorder holds a session; back finalizes an exit and dimming is
         * allowed only in these modes.
         */
        private val ACTIVE_RECORDER_MODES = setOf("recording", "pausing", "paused")
    }
}
