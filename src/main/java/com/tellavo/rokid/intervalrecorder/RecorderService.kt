/*
 * Records a session as back-to-back one-minute MP4 segments through DirectCameraRecorder and later
 * trims older segments down to short kept ranges, so that full video remains only for roughly the
 * most recent three minutes. Commands arrive as intents in onStartCommand, camera calls run on a
 * dedicated HandlerThread, and the final join runs on a single-thread executor; segment list,
 * flags and timers are changed on the main thread, and camera callbacks repost there. Each
 * finished segment is appended to the list and written to a JSON index, and then the next segment
 * is started. On launch, a leftover index or leftover segment files are recovered and a save menu
 * is offered. Saving chooses slices for the picked option, joins them with Mp4Joiner and deletes
 * the session, and every state change is broadcast to the app's own package.
 */
package com.tellavo.rokid.intervalrecorder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.MediaExtractor
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class RecorderService : Service() {
    /**
     * One finished segment file and what is needed to trim or save it. recordedDurationUs is the
     * length as recorded, and contentDurationUs becomes the trimmed length after compaction.
     * marksUs are offsets from the segment start; compaction empties them and sets compactMarked
     * when any existed. cadenceMinute counts completed segments from 0 and drives the three- and
     * five-minute save options, and anchorStartUs is where the kept window of an unmarked segment
     * begins.
     */
    data class Segment(
        val file: File,
        val sequence: Int,
        val cadenceMinute: Int,
        val recordedDurationUs: Long,
        val contentDurationUs: Long,
        val anchorStartUs: Long,
        val extended: Boolean,
        val marksUs: List<Long>,
        val compact: Boolean,
        val compactMarked: Boolean,
    )

    /**
     * Every DirectCameraRecorder call is posted to cameraHandler on this thread, so start, stop
     * and abandon run in the order they were posted.
     */
    private lateinit var cameraThread: HandlerThread
    lateinit var cameraHandler: Handler
    lateinit var cameraRecorder: DirectCameraRecorder
    /**
     * Owner thread for all session state; camera callbacks and the result of the save job are
     * reposted here before touching fields.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Used only to run the Mp4Joiner join in saveSelection, keeping that work off the main thread.
     */
    private val io = Executors.newSingleThreadExecutor()
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Completed segments, replaced in place when compacted and written out by persistIndex; the
     * segment being recorded is not in this list.
     */
    private val segments = mutableListOf<Segment>()
    /**
     * Mark offsets in microseconds for the segment being recorded; they are copied, sorted, into
     * its Segment when it completes.
     */
    private val currentMarksUs = mutableListOf<Long>()
    /**
     * Last sequence number handed out; beginSegment pre-increments it, so the first file of a new
     * session is segment_000001.mp4.
     */
    private var sequence = 0
    /**
     * Advanced only when a segment is actually added, so a missing or empty file uses a sequence
     * number but no cadence slot.
     */
    private var cadenceMinute = 0
    /**
     * Anchor for the next segment: 0, or SHIFTED_ANCHOR_US when the previous segment was extended
     * by a mark.
     */
    private var nextAnchorStartUs = 0L

    /**
     * Wall-clock start, saved in the index; the elapsed values below use elapsedRealtime and drive
     * the on-screen clock.
     */
    private var sessionStartWall = 0L
    private var sessionStartElapsed = 0L
    private var pauseStartElapsed = 0L
    private var totalPausedMs = 0L
    /**
     * elapsedLine shows MARKED instead of the clock until elapsedRealtime passes this value.
     */
    private var markNoticeUntil = 0L

    /**
     * running means a session is active. pauseRequested, stopForMenu and exitPreserve tell
     * onStopped and onError what to do once the current segment ends. recording means the camera
     * has reported a start, and cameraBusy means a start was requested and neither a stop nor an
     * error has been reported yet.
     */
    var running = false
    private var paused = false
    var pauseRequested = false
    var stopForMenu = false
    var exitPreserve = false
    var recording = false
    var cameraBusy = false

    var currentOutputFile: File? = null
    /**
     * 0 means the camera has not reported a start yet; markCurrentSegment ignores marks and
     * addCompletedSegment falls back to a fixed duration in that case.
     */
    var currentStartElapsed = 0L
    /**
     * Planned stop time in elapsedRealtime; marks can push it later, and endSegment is scheduled
     * for it.
     */
    var currentEndElapsed = 0L
    private var currentCadenceMinute = 0
    private var currentAnchorStartUs = 0L
    /**
     * Set when the ten seconds after a mark cannot fit before the segment's safety limit, so the
     * next segment opens with a mark at offset 0.
     */
    private var carryMarkToNextSegment = false

    /**
     * Recomputed on each access; everything for one session lives in this directory, and
     * deleteSession removes it whole.
     */
    private val sessionDir: File
        get() = File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), SESSION_DIR)

    private val indexFile: File
        get() = File(sessionDir, INDEX_FILE)

    /**
     * Republishes the clock every 250 ms while recording; when paused it publishes once and stops
     * rescheduling itself until resumeRecording posts it again.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!running) return
            publish(if (paused) MODE_PAUSED else MODE_RECORDING, elapsedLine())
            if (!paused) mainHandler.postDelayed(this, 250)
        }
    }

    /**
     * Starts the next segment on the main thread. It does nothing after a stop, or while a
     * previous start is still pending or recording.
     */
    val beginSegment: Runnable = object : Runnable {
        override fun run() {
            if (!running || cameraBusy) return
            // For example, with sequence at 6 the file is segment_000007.mp4 and sequence becomes
            // 7.
            val file = File(sessionDir, String.format("segment_%06d.mp4", ++sequence))
            currentOutputFile = file
            currentCadenceMinute = cadenceMinute
            currentAnchorStartUs = nextAnchorStartUs
            currentMarksUs.clear()
            if (carryMarkToNextSegment) {
                // A carried mark at offset 0 makes protectedRanges keep the first ten seconds of
                // the new file.
                currentMarksUs.add(0L)
                carryMarkToNextSegment = false
            }
            // Both stay 0 until onStarted, so a mark pressed while the camera is still opening is
            // dropped.
            currentStartElapsed = 0L
            currentEndElapsed = 0L
            // Stays true until onStopped or onError, which keeps a second beginSegment or a resume
            // from starting the camera twice. It is set here on the main thread, so a stop or pause
            // that follows finds the start pending and abandons it on the camera thread after it.
            cameraBusy = true
            cameraHandler.post { cameraRecorder.start(file, object : DirectCameraRecorder.Callback {
                override fun onStarted() {
                    mainHandler.post {
                        recording = true
                        // For example, a start at elapsed 100000 ms plans a stop at 160000 ms, one
                        // minute later, unless a mark extends it.
                        currentStartElapsed = SystemClock.elapsedRealtime()
                        currentEndElapsed = currentStartElapsed + SEGMENT_MS
                        // A stop or exit cleared running while this start was pending, so the
                        // segment is stopped at once; onStopped then keeps the file and follows
                        // the menu or exit flag.
                        if (!running) {
                            cameraHandler.post { cameraRecorder.stop() }
                        } else {
                            scheduleSegmentEnd()
                        }
                    }
                }

                // Runs once the camera finalised the file. The order of the branches means a menu
                // or exit request wins over a pause, and a plain rollover only happens while the
                // session is still running.
                override fun onStopped(file: File) {
                    mainHandler.post {
                        cameraBusy = false
                        recording = false
                        // Drops any pending timer so it cannot fire against the segment started
                        // next.
                        mainHandler.removeCallbacks(endSegment)
                        addCompletedSegment(file)
                        when {
                            stopForMenu -> showSaveMenu(false)
                            exitPreserve -> preserveAndExit()
                            pauseRequested -> enterPaused()
                            // The next start is posted to the camera thread before compaction runs
                            // on the main thread, so the camera can open while older segments are
                            // trimmed.
                            running -> { beginSegment.run(); compactExpiredSegments() }
                        }
                    }
                }

                // The partial file is deleted rather than kept. With no pending request, the
                // session ends at the save menu with the error text.
                override fun onError(message: String) {
                    mainHandler.post {
                        cameraBusy = false
                        recording = false
                        currentOutputFile?.delete()
                        when {
                            stopForMenu -> showSaveMenu(false, "Camera error: $message")
                            exitPreserve -> preserveAndExit()
                            pauseRequested -> enterPaused()
                            else -> showSaveMenu(false, "Camera error: $message")
                        }
                    }
                }
            }) }
        }
    }

    /**
     * Posted for currentEndElapsed by scheduleSegmentEnd. The stop it posts leads to onStopped,
     * which starts the following segment.
     */
    val endSegment = Runnable {
        if (running && recording) cameraHandler.post { cameraRecorder.stop() }
    }

    /**
     * Creates the channel, the camera thread and the recorder; the wake lock is created here but
     * held only while recording.
     */
    override fun onCreate() {
        super.onCreate()
        createChannel()
        cameraThread = HandlerThread("SmartCamCamera").also { it.start() }
        cameraHandler = Handler(cameraThread.looper)
        cameraRecorder = DirectCameraRecorder(this, cameraHandler)
        wakeLock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "$packageName:recording"
        )
    }

    /**
     * Actions other than the listed ones, and null intents, are ignored. START_NOT_STICKY means a
     * killed service is not restarted on its own; an unfinished session is picked up from disk at
     * the next launch.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            CMD_LAUNCH -> launch()
            CMD_MARK -> markCurrentSegment()
            CMD_TOGGLE_PAUSE -> togglePause()
            CMD_STOP_TO_MENU -> stopToMenu()
            CMD_EXIT_PRESERVE -> exitAndPreserve()
            // A save request without an option is treated as discard.
            CMD_SAVE -> saveSelection(
                intent.getStringExtra(EXTRA_SAVE_OPTION) ?: SAVE_DISCARD,
                intent.getBooleanExtra(EXTRA_RECOVERY, false)
            )
        }
        return START_NOT_STICKY
    }

    /**
     * When already running, only the current state is republished for a screen that just attached.
     * Otherwise the service goes foreground before touching the disk, then either offers recovery
     * of a previous session or starts fresh.
     */
    private fun launch() {
        if (running) {
            publish(if (paused) MODE_PAUSED else MODE_RECORDING, elapsedLine())
            return
        }
        startForeground(NOTIFICATION_ID, notification("Checking recordings"))
        deleteLegacyTempFolders()
        if (loadRecoverySegments()) showSaveMenu(recovery = true) else startNewSession(null)
    }

    /**
     * Wipes the session directory and resets every counter and flag before the first segment
     * starts; status is an optional message shown with the first recording update.
     */
    private fun startNewSession(status: String?) {
        deleteSession()
        sessionDir.mkdirs()
        segments.clear()
        sessionStartWall = System.currentTimeMillis()
        sessionStartElapsed = SystemClock.elapsedRealtime()
        pauseStartElapsed = 0L
        totalPausedMs = 0L
        sequence = 0
        cadenceMinute = 0
        nextAnchorStartUs = 0L
        currentMarksUs.clear()
        carryMarkToNextSegment = false
        markNoticeUntil = 0L
        stopForMenu = false
        exitPreserve = false
        pauseRequested = false
        paused = false
        cameraBusy = false
        recording = false
        running = true
        persistIndex()
        // Acquired only if not already held, with a 12-hour timeout, so repeated starts do not
        // stack holds.
        wakeLock?.takeUnless { it.isHeld }?.acquire(12 * 60 * 60 * 1000L)
        startForeground(NOTIFICATION_ID, notification("Rolling video buffer"))
        publish(MODE_RECORDING, "rec 00:00", status)
        mainHandler.removeCallbacks(ticker)
        mainHandler.post(ticker)
        beginSegment.run()
    }

    /**
     * Records a mark and stretches the segment so that MARK_AFTER_MS of video follows the mark,
     * without passing SAFETY_SEGMENT_MS from the segment start.
     */
    private fun markCurrentSegment() {
        if (!running || !recording || currentStartElapsed <= 0L) return
        val now = SystemClock.elapsedRealtime()
        // For example, 42.3 s into the segment gives an offset of 42,300,000 µs.
        val offsetUs = ((now - currentStartElapsed).coerceAtLeast(0L)) * 1_000L
        // A second mark within half a second of an existing one is not stored, but it still
        // extends the segment below.
        val nearby = currentMarksUs.any { java.lang.Math.abs(it - offsetUs) < MARK_DEBOUNCE_US }
        if (!nearby) currentMarksUs.add(offsetUs)

        // Example: a mark 565 s into the segment wants to end at 575 s, past the 570 s cap, so the
        // segment ends at 570 s and the mark carries into the next file.
        val segmentEnd = currentStartElapsed + SAFETY_SEGMENT_MS
        val desiredEnd = now + MARK_AFTER_MS
        if (desiredEnd > segmentEnd) carryMarkToNextSegment = true
        // maxOf keeps an earlier mark's later end from being pulled back by this one.
        currentEndElapsed = maxOf(currentEndElapsed, minOf(desiredEnd, segmentEnd))
        scheduleSegmentEnd()
        markNoticeUntil = now + MARK_NOTICE_MS
        persistIndex()
        publish(MODE_RECORDING, elapsedLine())
    }

    private fun togglePause() {
        if (!running) return
        if (paused) resumeRecording() else pauseRecording()
    }

    /**
     * Ends the current segment; enterPaused then runs from onStopped or onError through
     * pauseRequested, or right away if the camera was idle.
     */
    private fun pauseRecording() {
        if (paused || pauseRequested) return
        pauseRequested = true
        mainHandler.removeCallbacks(endSegment)
        mainHandler.removeCallbacks(ticker)
        publish(MODE_PAUSING, "pausing…")
        finishCurrentOr { enterPaused() }
    }

    /**
     * Freezes the clock at pauseStartElapsed and releases the wake lock; it does nothing if the
     * session ended while the pause was pending.
     */
    fun enterPaused() {
        if (!running) return
        pauseRequested = false
        paused = true
        pauseStartElapsed = SystemClock.elapsedRealtime()
        markNoticeUntil = 0L
        persistIndex()
        releaseWakeLock()
        publish(MODE_PAUSED, elapsedLine())
    }

    /**
     * Refused while the camera is still busy finishing a segment. For example, paused at 300000 ms
     * and resumed at 345000 ms adds 45000 ms to totalPausedMs, so the clock continues from where
     * it stopped.
     */
    private fun resumeRecording() {
        if (!running || !paused || cameraBusy) return
        val now = SystemClock.elapsedRealtime()
        totalPausedMs += (now - pauseStartElapsed).coerceAtLeast(0L)
        pauseStartElapsed = 0L
        paused = false
        wakeLock?.takeUnless { it.isHeld }?.acquire(12 * 60 * 60 * 1000L)
        publish(MODE_RECORDING, elapsedLine())
        mainHandler.removeCallbacks(ticker)
        mainHandler.post(ticker)
        beginSegment.run()
    }

    /**
     * Replaces any pending endSegment; a planned end already in the past fires at once.
     */
    fun scheduleSegmentEnd() {
        mainHandler.removeCallbacks(endSegment)
        mainHandler.postDelayed(endSegment, (currentEndElapsed - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
    }

    /**
     * Clearing running first stops the ticker, blocks beginSegment and makes a pending onStarted
     * stop at once; stopForMenu then sends the last segment to the save menu.
     */
    private fun stopToMenu() {
        if (!running) return
        running = false
        stopForMenu = true
        exitPreserve = false
        pauseRequested = false
        mainHandler.removeCallbacks(endSegment)
        mainHandler.removeCallbacks(ticker)
        publish(MODE_STOPPING, "finalizing…")
        finishCurrentOr { showSaveMenu(false) }
    }

    /**
     * Same sequence as stopToMenu, but the session stays on disk without a menu, so it is offered
     * for recovery at the next launch.
     */
    private fun exitAndPreserve() {
        if (!running) return
        running = false
        exitPreserve = true
        stopForMenu = false
        pauseRequested = false
        mainHandler.removeCallbacks(endSegment)
        mainHandler.removeCallbacks(ticker)
        finishCurrentOr { preserveAndExit() }
    }

    /**
     * Three cases: a segment that is recording is stopped and its callback continues; a start that
     * was requested but not reported is abandoned, and its partial file is deleted before
     * afterAbandon runs; with the camera idle, afterAbandon runs directly.
     */
    private fun finishCurrentOr(afterAbandon: () -> Unit) {
        when {
            recording -> cameraHandler.post { cameraRecorder.stop() }
            cameraBusy -> cameraHandler.post {
                cameraRecorder.abandon()
                mainHandler.post { cameraBusy = false; currentOutputFile?.delete(); afterAbandon() }
            }
            else -> afterAbandon()
        }
    }

    /**
     * Missing or empty files are skipped. The probed duration is preferred; otherwise the time
     * since the camera started is used, and one minute if it never reported a start.
     */
    fun addCompletedSegment(file: File) {
        if (!file.exists() || file.length() <= 0L) return
        val probed = Mp4Joiner.durationUs(file)
        val fallback = if (currentStartElapsed > 0L) {
            ((SystemClock.elapsedRealtime() - currentStartElapsed).coerceAtLeast(1L)) * 1_000L
        } else SEGMENT_US
        val duration = probed.takeIf { it > 0L } ?: fallback
        // Extended means a mark pushed the planned end more than 60.5 s past the start; for
        // example, a mark at 55 s moves the end to 65 s.
        val extended = currentStartElapsed > 0L && currentEndElapsed - currentStartElapsed > SEGMENT_MS + EXTENSION_TOLERANCE_MS
        segments.add(Segment(
            file = file,
            sequence = sequence,
            cadenceMinute = currentCadenceMinute,
            recordedDurationUs = duration,
            contentDurationUs = duration,
            anchorStartUs = currentAnchorStartUs,
            extended = extended,
            marksUs = currentMarksUs.sorted(),
            compact = false,
            compactMarked = false,
        ))
        cadenceMinute++
        nextAnchorStartUs = if (extended) SHIFTED_ANCHOR_US else 0L
        currentOutputFile = null
        persistIndex()
    }

    /**
     * Trims every untrimmed segment outside the recent window, oldest first, then saves the index
     * once.
     */
    fun compactExpiredSegments() {
        val recent = recentFullSequences()
        segments.filter { !it.compact && it.sequence !in recent }
            .sortedBy { it.sequence }
            .forEach { compactSegment(it) }
        persistIndex()
    }

    /**
     * Writes the protected ranges to a _kept.mp4 file, checks it opens as a container, swaps it
     * into the list and deletes the full file. Any failure deletes the output and leaves the
     * segment untrimmed, so the next call tries it again.
     */
    private fun compactSegment(segment: Segment) {
        val ranges = protectedRanges(segment)
        if (ranges.isEmpty()) return
        val output = File(sessionDir, String.format("segment_%06d_kept.mp4", segment.sequence))
        try {
            val compactedDuration = Mp4Joiner.compact(segment.file, output, ranges)
            if (!isUsableClip(output, verifyContainer = true)) {
                throw IllegalStateException("Trimmed clip is invalid")
            }
            val compacted = segment.copy(
                file = output,
                contentDurationUs = compactedDuration.takeIf { it > 0L } ?: estimatedDurationUs(ranges),
                marksUs = emptyList(),
                compact = true,
                compactMarked = segment.marksUs.isNotEmpty(),
            )
            val replaceIndex = segments.indexOfFirst { it.sequence == segment.sequence }
            if (replaceIndex >= 0) segments[replaceIndex] = compacted
            if (segment.file != output) segment.file.delete()
        } catch (_: Throwable) {
            output.delete()
        }
    }

    /**
     * Walks untrimmed segments from newest to oldest, collecting them until their recorded
     * durations reach three minutes; the segment that crosses the line is included. For example,
     * three 65 s segments give 65, 130, 195 µs-equivalents, so all three stay.
     */
    private fun recentFullSequences(): Set<Int> {
        var total = 0L
        val include = linkedSetOf<Int>()
        segments.filter { !it.compact }.sortedByDescending { it.sequence }.forEach { segment ->
            include += segment.sequence
            total += segment.recordedDurationUs
            if (total >= TOTAL_RECALL_US) return include
        }
        return include
    }

    /**
     * A marked segment keeps 10 s on each side of every mark, clipped to the segment; for example,
     * marks at 5 s and 55 s in a 60 s file give 0..15 s and 45..60 s. An unmarked segment keeps 10
     * s from its anchor, or from 0 if the anchor lies past the end.
     */
    private fun protectedRanges(segment: Segment): List<LongRange> {
        val duration = segment.recordedDurationUs.coerceAtLeast(1L)
        val ranges = if (segment.marksUs.isNotEmpty()) {
            segment.marksUs.map { offset ->
                val start = (offset - MARK_SIDE_US).coerceAtLeast(0L)
                // The lower bound keeps each range at least 1 µs long even when the offset sits at
                // or beyond the probed duration.
                val end = (offset + MARK_SIDE_US).coerceAtMost(duration).coerceAtLeast(start + 1L)
                start..end
            }
        } else {
            val anchor = segment.anchorStartUs.coerceAtLeast(0L).takeIf { it < duration } ?: 0L
            listOf(anchor..(anchor + ANCHOR_US).coerceAtMost(duration).coerceAtLeast(anchor + 1L))
        }
        return mergeRanges(ranges)
    }

    /**
     * Sorts by start and joins overlapping or touching ranges: 0..15 and 10..25 become 0..25,
     * while 0..15 and 20..30 stay apart.
     */
    private fun mergeRanges(ranges: List<LongRange>): List<LongRange> {
        val sorted = ranges.sortedBy { it.first }
        if (sorted.isEmpty()) return emptyList()
        val result = mutableListOf<LongRange>()
        var start = sorted.first().first
        var end = sorted.first().last
        sorted.drop(1).forEach { range ->
            if (range.first <= end) end = maxOf(end, range.last)
            else { result.add(start..end); start = range.first; end = range.last }
        }
        result.add(start..end)
        return result
    }

    /**
     * Ends the session without deleting files, drops the foreground state, broadcasts the menu
     * with option durations and stops the service; the user's choice later arrives as CMD_SAVE.
     */
    fun showSaveMenu(recovery: Boolean, message: String? = null) {
        running = false
        stopForMenu = false
        exitPreserve = false
        pauseRequested = false
        paused = false
        persistIndex()
        releaseWakeLock()
        stopForeground(STOP_FOREGROUND_REMOVE)
        publish(MODE_MENU, "", message, recovery)
        stopSelf()
    }

    /**
     * Saves the index and stops the service without a menu; the files remain for recovery.
     */
    fun preserveAndExit() {
        running = false
        exitPreserve = false
        persistIndex()
        releaseWakeLock()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun saveSelection(option: String, recovery: Boolean) {
        // The service may have been recreated since the menu was shown, so the list is rebuilt
        // from disk first.
        if (segments.isEmpty()) loadRecoverySegments()
        if (option == SAVE_DISCARD) {
            deleteSession()
            if (recovery) startNewSession("Previous recording discarded") else finishNormally("Recording discarded")
            return
        }

        val slices = slicesForOption(option)
        if (slices.isEmpty()) {
            // With no marks, Marked only returns to the menu and keeps the files so another option
            // can be picked; any other empty result means nothing usable exists, so the session is
            // removed.
            if (option == SAVE_MARKED_ONLY) {
                showSaveMenu(recovery, "No marked clips were found")
            } else {
                deleteSession()
                if (recovery) startNewSession("No usable clips were found") else finishNormally("No usable clips were found")
            }
            return
        }

        startForeground(NOTIFICATION_ID, notification("Saving selected clips"))
        publish(MODE_SAVING, "saving…", recovery = recovery)
        io.execute {
            try {
                val output = Mp4Joiner.join(this, slices)
                // The segment list belongs to the main thread, so the session is deleted there.
                mainHandler.post {
                    deleteSession()
                    if (recovery) startNewSession("Saved ${output.name}") else finishNormally("Saved ${output.name}")
                }
            } catch (error: Throwable) {
                // On failure the session files are kept and the menu is shown again with the
                // error.
                mainHandler.post {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    publish(MODE_MENU, "", "Save failed: ${error.message}", recovery)
                    stopSelf()
                }
            }
        }
    }

    /**
     * Builds the join list in sequence order. Trimmed segments go in whole (end Long.MAX_VALUE).
     * Untrimmed recent segments go in whole only for total recall, and other segments contribute
     * their protected ranges. The three- and five-minute options take cadence multiples such as 0,
     * 3, 6 plus every marked segment.
     */
    private fun slicesForOption(option: String): List<Mp4Joiner.Slice> {
        val protectedSequences = recentFullSequences()
        val result = mutableListOf<Mp4Joiner.Slice>()
        segments.sortedBy { it.sequence }.forEach { segment ->
            if (segment.compact) {
                val include = when (option) {
                    SAVE_MARKED_ONLY -> segment.compactMarked
                    SAVE_ONE_MINUTE -> true
                    SAVE_THREE_MINUTES -> segment.compactMarked || segment.cadenceMinute % 3 == 0
                    SAVE_FIVE_MINUTES -> segment.compactMarked || segment.cadenceMinute % 5 == 0
                    SAVE_TOTAL_RECALL -> true
                    else -> false
                }
                if (include) result.add(Mp4Joiner.Slice(segment.file, 0L, Long.MAX_VALUE))
            } else if (option == SAVE_TOTAL_RECALL && segment.sequence in protectedSequences) {
                result.add(Mp4Joiner.Slice(segment.file, 0L, Long.MAX_VALUE))
            } else if (option == SAVE_MARKED_ONLY) {
                if (segment.marksUs.isNotEmpty()) {
                    protectedRanges(segment).forEach { result.add(Mp4Joiner.Slice(segment.file, it.first, it.last)) }
                }
            } else {
                val include = when (option) {
                    SAVE_ONE_MINUTE -> true
                    SAVE_THREE_MINUTES -> segment.marksUs.isNotEmpty() || segment.cadenceMinute % 3 == 0
                    SAVE_FIVE_MINUTES -> segment.marksUs.isNotEmpty() || segment.cadenceMinute % 5 == 0
                    SAVE_TOTAL_RECALL -> true
                    else -> false
                }
                if (include) {
                    protectedRanges(segment).forEach { result.add(Mp4Joiner.Slice(segment.file, it.first, it.last)) }
                }
            }
        }
        return result
    }

    /**
     * Ends the service after a save or discard and reports the outcome in the done state.
     */
    private fun finishNormally(message: String) {
        releaseWakeLock()
        stopForeground(STOP_FOREGROUND_REMOVE)
        publish(MODE_DONE, "", message)
        stopSelf()
    }

    /**
     * For example, with the session started at 10000 ms, now at 135000 ms and 20000 ms paused, 105
     * s remain, shown as "rec 01:45".
     */
    private fun elapsedLine(): String {
        val now = SystemClock.elapsedRealtime()
        if (now < markNoticeUntil) return "MARKED"
        val reference = if (paused) pauseStartElapsed else now
        val seconds = ((reference - sessionStartElapsed - totalPausedMs).coerceAtLeast(0L)) / 1000L
        return String.format("rec %02d:%02d", seconds / 60L, seconds % 60L)
    }

    /**
     * The broadcast is limited to this app's package. The menu state also carries the predicted
     * length of the one-, three- and five-minute saves.
     */
    private fun publish(mode: String, details: String, status: String? = null, recovery: Boolean = false) {
        val intent = Intent(ACTION_STATUS).setPackage(packageName)
            .putExtra(EXTRA_MODE, mode)
            .putExtra(EXTRA_DETAILS, details)
            .putExtra(EXTRA_STATUS, status)
            .putExtra(EXTRA_RECOVERY, recovery)
        if (mode == MODE_MENU) {
            intent.putExtra(EXTRA_ONE_DURATION, durationFor(SAVE_ONE_MINUTE))
            intent.putExtra(EXTRA_THREE_DURATION, durationFor(SAVE_THREE_MINUTES))
            intent.putExtra(EXTRA_FIVE_DURATION, durationFor(SAVE_FIVE_MINUTES))
        }
        sendBroadcast(intent)
    }

    /**
     * Sums slice lengths, probing files for whole-file slices; 125 s shows as "02:05" and 3725 s
     * as "1:02:05".
     */
    private fun durationFor(option: String): String {
        val total = slicesForOption(option).fold(0L) { sum, slice ->
            sum + if (slice.endUs == Long.MAX_VALUE) Mp4Joiner.durationUs(slice.file)
            else (slice.endUs - slice.startUs).coerceAtLeast(0L)
        }
        val seconds = (total / 1_000_000L).toInt()
        return if (seconds < 3_600) String.format("%02d:%02d", seconds / 60, seconds % 60)
        else String.format("%d:%02d:%02d", seconds / 3_600, (seconds / 60) % 60, seconds % 60)
    }

    private fun estimatedDurationUs(ranges: List<LongRange>): Long =
        ranges.sumOf { (it.last - it.first).coerceAtLeast(0L) }

    /**
     * Only completed segments are written. The JSON goes to a temp file renamed over the index, so
     * a reader sees either the old or the new complete file; if the rename fails the index is
     * written directly. Errors are swallowed because recovery can rebuild the list from the files.
     */
    private fun persistIndex() {
        try {
            sessionDir.mkdirs()
            val array = JSONArray()
            segments.sortedBy { it.sequence }.forEach { segment ->
                val marks = JSONArray()
                segment.marksUs.forEach { marks.put(it) }
                array.put(JSONObject()
                    .put("file", segment.file.name)
                    .put("sequence", segment.sequence)
                    .put("cadence_minute", segment.cadenceMinute)
                    .put("recorded_duration_us", segment.recordedDurationUs)
                    .put("content_duration_us", segment.contentDurationUs)
                    .put("anchor_start_us", segment.anchorStartUs)
                    .put("extended", segment.extended)
                    .put("marks_us", marks)
                    .put("compact", segment.compact)
                    .put("compact_marked", segment.compactMarked))
            }
            val root = JSONObject()
                .put("format", 2)
                .put("session_start", sessionStartWall)
                .put("segments", array)
            val temp = File(sessionDir, "session_index.json.tmp")
            temp.writeText(root.toString())
            val replaced = temp.renameTo(indexFile)
            if (!replaced) {
                indexFile.writeText(root.toString())
                temp.delete()
            }
        } catch (_: Throwable) {
            // The side files remain recoverable; startup can rebuild the list.
        }
    }

    /**
     * Deletes leftover .tmp.mp4 files, loads the index, then adds any other MP4 that opens as a
     * container and has a number in its name. Counters are set so new segments keep numbering
     * after the recovered ones. An empty result deletes the directory and returns false.
     */
    private fun loadRecoverySegments(): Boolean {
        segments.clear()
        if (!sessionDir.exists()) return false
        sessionDir.listFiles()?.filter { it.name.endsWith(".tmp.mp4") }?.forEach { it.delete() }
        try {
            if (indexFile.exists()) {
                val root = JSONObject(indexFile.readText())
                sessionStartWall = root.optLong("session_start", 0L)
                val modern = root.optJSONArray("segments")
                if (modern != null) loadModernIndex(modern) else loadLegacyIndex(root.optJSONArray("clips") ?: JSONArray())
            }
        } catch (_: Throwable) {
            segments.clear()
        }

        val known = segments.map { it.file.name }.toSet()
        sessionDir.listFiles()
            ?.filter { it.extension == "mp4" && it.name !in known }
            ?.sortedBy { it.name }
            ?.forEach { file ->
                if (!isUsableClip(file, verifyContainer = true)) {
                    file.delete()
                    return@forEach
                }
                // For example, segment_000012_kept.mp4 gives sequence 12, cadence 11 and compact
                // true; files without a number are left on disk but not listed.
                val sequenceFromName = Regex("(?:clip|segment)_(\\d+)").find(file.name)
                    ?.groupValues?.getOrNull(1)?.toIntOrNull()
                if (sequenceFromName != null) {
                    val duration = Mp4Joiner.durationUs(file).coerceAtLeast(1L)
                    segments.add(Segment(
                        file = file,
                        sequence = sequenceFromName,
                        cadenceMinute = (sequenceFromName - 1).coerceAtLeast(0),
                        recordedDurationUs = duration,
                        contentDurationUs = duration,
                        anchorStartUs = 0L,
                        extended = false,
                        marksUs = emptyList(),
                        compact = file.name.contains("_kept"),
                        compactMarked = false,
                    ))
                }
            }
        segments.sortBy { it.sequence }

        if (segments.isEmpty()) {
            deleteSession()
            return false
        }
        sequence = segments.maxOf { it.sequence }
        cadenceMinute = segments.maxOf { it.cadenceMinute } + 1
        persistIndex()
        return true
    }

    /**
     * Index entries only pass the size check here; durations and flags come from the entry, with
     * the probed length or the entry position as defaults.
     */
    private fun loadModernIndex(array: JSONArray) {
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            val file = File(sessionDir, item.getString("file"))
            if (!isUsableClip(file, verifyContainer = false)) {
                file.delete()
                continue
            }
            val duration = Mp4Joiner.durationUs(file).coerceAtLeast(1L)
            val marksArray = item.optJSONArray("marks_us") ?: JSONArray()
            val marks = (0 until marksArray.length()).map { marksArray.optLong(it) }
            segments.add(Segment(
                file = file,
                sequence = item.getInt("sequence"),
                cadenceMinute = item.optInt("cadence_minute", i),
                recordedDurationUs = item.optLong("recorded_duration_us", duration),
                contentDurationUs = item.optLong("content_duration_us", duration),
                anchorStartUs = item.optLong("anchor_start_us", 0L),
                extended = item.optBoolean("extended", false),
                marksUs = marks,
                compact = item.optBoolean("compact", false),
                compactMarked = item.optBoolean("compact_marked", false),
            ))
        }
    }

    /**
     * Entries under "clips" are treated as already trimmed; only their marked flag is kept.
     */
    private fun loadLegacyIndex(array: JSONArray) {
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            val file = File(sessionDir, item.getString("file"))
            if (!isUsableClip(file, verifyContainer = false)) {
                file.delete()
                continue
            }
            val duration = Mp4Joiner.durationUs(file).coerceAtLeast(1L)
            val wasMarked = item.optBoolean("marked", false)
            segments.add(Segment(
                file = file,
                sequence = item.getInt("sequence"),
                cadenceMinute = item.optInt("cadence_minute", 0),
                recordedDurationUs = duration,
                contentDurationUs = duration,
                anchorStartUs = 0L,
                extended = false,
                marksUs = emptyList(),
                compact = true,
                compactMarked = wasMarked,
            ))
        }
    }

    /**
     * A usable clip must exceed 16 KiB and, when verifyContainer is set, open in MediaExtractor
     * with at least one track; the extractor is released on every path.
     */
    private fun isUsableClip(file: File, verifyContainer: Boolean): Boolean {
        if (!file.exists() || file.length() <= 16_384L) return false
        if (!verifyContainer) return true
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(file.absolutePath)
            extractor.trackCount > 0
        } catch (_: Throwable) {
            false
        } finally {
            extractor.release()
        }
    }

    /**
     * Removes directories named clips_* that sit beside the session directory.
     */
    private fun deleteLegacyTempFolders() {
        val root = getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: return
        root.listFiles()
            ?.filter { it.isDirectory && it.name.startsWith("clips_") }
            ?.forEach { it.deleteRecursively() }
    }

    private fun deleteSession() {
        // The list is cleared even if the deletion throws.
        runCatching { sessionDir.deleteRecursively() }
        segments.clear()
    }

    private fun releaseWakeLock() {
        wakeLock?.takeIf { it.isHeld }?.release()
    }

    private fun notification(text: String): Notification {
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle("Smart Cam")
            .setContentText(text)
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_LOW)
            .build()
    }

    private fun createChannel() {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL, "Smart Cam recording", NotificationManager.IMPORTANCE_LOW)
        )
    }

    /**
     * Swiping the task away keeps the session on disk for recovery.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        if (running) exitAndPreserve()
        super.onTaskRemoved(rootIntent)
    }

    override fun onBind(intent: Intent?) = null

    /**
     * Pending main-thread work is dropped first; a start still pending is abandoned, and
     * quitSafely lets that posted task run before the camera thread ends.
     */
    override fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
        running = false
        if (cameraBusy) cameraHandler.post { cameraRecorder.abandon() }
        releaseWakeLock()
        cameraThread.quitSafely()
        io.shutdown()
        super.onDestroy()
    }

    companion object {
        /**
         * CMD_* are the intent actions handled in onStartCommand.
         */
        const val CMD_LAUNCH = "com.tellavo.rokid.intervalrecorder.LAUNCH"
        const val CMD_MARK = "com.tellavo.rokid.intervalrecorder.MARK"
        const val CMD_TOGGLE_PAUSE = "com.tellavo.rokid.intervalrecorder.TOGGLE_PAUSE"
        const val CMD_STOP_TO_MENU = "com.tellavo.rokid.intervalrecorder.STOP_TO_MENU"
        const val CMD_EXIT_PRESERVE = "com.tellavo.rokid.intervalrecorder.EXIT_PRESERVE"
        const val CMD_SAVE = "com.tellavo.rokid.intervalrecorder.SAVE"

        /**
         * Status broadcast action; MODE_* are values of EXTRA_MODE and SAVE_* are values of
         * EXTRA_SAVE_OPTION.
         */
        const val ACTION_STATUS = "com.tellavo.rokid.intervalrecorder.STATUS"
        const val EXTRA_MODE = "mode"
        const val EXTRA_DETAILS = "details"
        const val EXTRA_STATUS = "status"
        const val EXTRA_RECOVERY = "recovery"
        const val EXTRA_SAVE_OPTION = "save_option"
        const val EXTRA_ONE_DURATION = "one_duration"
        const val EXTRA_THREE_DURATION = "three_duration"
        const val EXTRA_FIVE_DURATION = "five_duration"

        const val MODE_STARTING = "starting"
        const val MODE_RECORDING = "recording"
        const val MODE_PAUSING = "pausing"
        const val MODE_PAUSED = "paused"
        const val MODE_STOPPING = "stopping"
        const val MODE_SAVING = "saving"
        const val MODE_MENU = "menu"
        const val MODE_DONE = "done"
        const val MODE_IDLE = "idle"

        const val SAVE_DISCARD = "discard"
        const val SAVE_ONE_MINUTE = "one_minute"
        const val SAVE_THREE_MINUTES = "three_minutes"
        const val SAVE_FIVE_MINUTES = "five_minutes"
        const val SAVE_TOTAL_RECALL = "total_recall"
        const val SAVE_MARKED_ONLY = "marked_only"

        private const val CHANNEL = "interval_recording"
        private const val NOTIFICATION_ID = 31
        private const val SESSION_DIR = "smartcam_session"
        private const val INDEX_FILE = "session_index.json"
        /**
         * SEGMENT_MS and SEGMENT_US are one minute; a segment counts as extended past 60.5 s.
         */
        private const val SEGMENT_MS = 60_000L
        private const val SEGMENT_US = 60_000_000L
        private const val EXTENSION_TOLERANCE_MS = 500L
        private const val SHIFTED_ANCHOR_US = 30_000_000L
        private const val MARK_AFTER_MS = 10_000L
        /**
         * 570000 ms, nine and a half minutes: marks can never stretch a segment beyond this.
         */
        private const val SAFETY_SEGMENT_MS = 9 * 60_000L + 30_000L
        private const val MARK_SIDE_US = 10_000_000L
        private const val ANCHOR_US = 10_000_000L
        /**
         * Three minutes of untrimmed video kept by recentFullSequences and saved whole by total
         * recall.
         */
        private const val TOTAL_RECALL_US = 180_000_000L
        private const val MARK_DEBOUNCE_US = 500_000L
        private const val MARK_NOTICE_MS = 1_500L
    }
}
