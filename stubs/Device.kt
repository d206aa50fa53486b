// Stand-in for the glasses themselves: boots the app in Robolectric as the device would. It answers
// the permission dialog with allow, hands each started-service intent to RecorderService (creating
// it, and again after it stops itself), moves the device clock with every looper and background
// thread brought to rest, sends battery broadcasts, turns the network on and off, presses the
// touchpad keys and prints what the screen shows after each step.
package stubs

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Environment
import android.os.Looper
import android.os.Message
import android.os.MessageQueue
import android.os.SystemClock
import android.view.KeyEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.tellavo.rokid.intervalrecorder.MainActivity
import com.tellavo.rokid.intervalrecorder.RecorderService
import com.tellavo.rokid.intervalrecorder.VideoPlayerActivity
import java.io.File
import java.time.Duration
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

class Device(private val print: (String) -> Unit = ::println) {
    val app: Application = RuntimeEnvironment.getApplication()
    val licence = LicenceServer()
    var main: ActivityController<MainActivity>? = null
    var player: ActivityController<VideoPlayerActivity>? = null
    var service: ServiceController<RecorderService>? = null
    private var mediaPlayer: MediaPlayer? = null
    private var startId = 0
    private var toastsSeen = 0
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    private val networkInfo = connectivity.activeNetworkInfo
    val movies: File get() = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!

    init {
        // The glasses have a touchpad that sends D-pad keys: the screen is never in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
        // Frames come as device time passes; Robolectric's default pushes the clock on for each frame.
        ShadowChoreographer.setPaused(true)
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", back)
        Mp4MediaPlayer.install()
        ShadowMediaPlayer.setCreateListener { player, _ -> mediaPlayer = player }
        online(true)
        battery(80, false)
    }

    /** Opens the app from the home screen and answers its permission dialog with allow. */
    fun launch() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        main = controller
        val request = shadowOf(controller.get()).lastRequestedPermission
        if (request != null) {
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        settle()
    }

    /** Runs one step of a key script and prints the screen after it. */
    fun step(command: String) {
        val name = command.substringBefore(':')
        val arg = command.substringAfter(':', "")
        when (name) {
            "wait" -> advance((arg.toDouble() * 1000).toLong())
            "launch", "relaunch" -> launch()
            "close-task" -> { service?.get()?.onTaskRemoved(Intent()); main?.get()?.finish(); settle() }
            "offline" -> online(false)
            "online" -> online(true)
            "battery" -> battery(arg.substringBefore(':').toInt(), arg.endsWith(":charging"))
            "shot" -> shot(File(arg))
            "play" -> play(if (arg == "last") savedVideos().last() else File(arg).takeIf { it.exists() } ?: File(movies, arg))
            // A person's presses are half a second apart, past the app's 400 ms navigation debounce.
            else -> { advance(500); key(KEYS[name] ?: throw IllegalArgumentException("Unknown step $command")) }
        }
        print("> $command\n  ${screen()}")
    }

    fun run(script: String) = script.split(' ').filter { it.isNotBlank() }.forEach(::step)

    /** Presses and releases a key on the foreground screen; an arrow it leaves alone moves focus. */
    fun key(code: Int) {
        val activity = foreground() ?: return
        val handled = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        val direction = DIRECTIONS[code]
        if (!handled && direction != null && !activity.isFinishing) {
            val focused = views(activity.window.decorView).firstOrNull { it.isFocused }
            if (focused == null) (activity.window.decorView as ViewGroup).requestFocus(direction)
            else focused.focusSearch(direction)?.requestFocus(direction)
        }
        settle()
    }

    /**
     * Lets device time pass up to the next main-thread task (250 ms at most), bringing everything to
     * rest after each, so work handed to other threads runs at the device time it was handed over.
     */
    fun advance(ms: Long) {
        settle()
        val end = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < end) {
            val now = SystemClock.uptimeMillis()
            val next = shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis().takeIf { it > now } ?: end
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(250L, end - now, next - now)))
            settle()
        }
    }

    fun online(on: Boolean) {
        shadowOf(connectivity).setActiveNetworkInfo(if (on) networkInfo else null)
        connectivity.activeNetwork?.let { network ->
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        }
    }

    fun battery(percent: Int, charging: Boolean) {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, percent)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_PLUGGED, if (charging) BatteryManager.BATTERY_PLUGGED_USB else 0)
            .putExtra(BatteryManager.EXTRA_STATUS,
                if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING))
        settle()
    }

    /** Opens the video player on a file, handing it the display surface as the compositor would. */
    fun play(file: File) {
        val intent = Intent(app, VideoPlayerActivity::class.java).putExtra(VideoPlayerActivity.EXTRA_URI, Uri.fromFile(file).toString())
        val controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup()
        player = controller
        views(controller.get().window.decorView).filterIsInstance<TextureView>().firstOrNull()?.let {
            it.surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(0), it.width, it.height)
        }
        settle()
    }

    fun savedVideos(): List<File> = movies.listFiles { f -> f.isFile && f.extension == "mp4" }.orEmpty().sortedBy { it.lastModified() }

    fun copySaved(to: File) {
        to.mkdirs()
        savedVideos().forEach { it.copyTo(File(to, it.name), overwrite = true) }
    }

    fun shot(file: File) {
        val decor = foreground()?.window?.decorView ?: return
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun foreground(): Activity? = player?.get()?.takeUnless { it.isDestroyed } ?: main?.get()?.takeUnless { it.isDestroyed }

    /** Runs every looper and background thread until nothing is left to do now. */
    fun settle() {
        repeat(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            var moved = deliverServiceIntents()
            service?.get()?.cameraHandler?.looper?.let { shadowOf(it).idle() }
            moved = closeFinishedActivities() || moved
            moved = waitForWorkers() || moved
            if (!moved && shadowOf(Looper.getMainLooper()).isIdle) {
                // Work held back until the next frame is drawn waits for that frame.
                if (!waitsForFrame()) return
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS))
            }
        }
    }

    /** True while a layout pass holds the main queue back (a sync barrier at its head). */
    private fun waitsForFrame(): Boolean {
        val head = QUEUE_HEAD.get(Looper.getMainLooper().queue) as Message?
        return head != null && head.target == null
    }

    private fun deliverServiceIntents(): Boolean {
        var moved = stopServiceIfDone()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            moved = true
            stopServiceIfDone()
            val controller = service ?: Robolectric.buildService(RecorderService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        return moved
    }

    private fun stopServiceIfDone(): Boolean {
        val controller = service ?: return false
        if (!shadowOf(controller.get()).isStoppedBySelf) return false
        controller.destroy()
        service = null
        return true
    }

    private fun closeFinishedActivities(): Boolean {
        var moved = false
        listOf(player, main).forEach { controller ->
            val activity = controller?.get() ?: return@forEach
            if (activity.isFinishing && !activity.isDestroyed) {
                controller.pause().stop().destroy()
                moved = true
            }
        }
        return moved
    }

    /** Waits while a worker thread (the app's executors) is running; true when it waited. */
    private fun waitForWorkers(): Boolean {
        fun busy() = Thread.getAllStackTraces().keys.any { it.name.startsWith("pool-") && it.state == Thread.State.RUNNABLE }
        var waited = false
        // A worker that was just handed a task may not have woken yet: look twice.
        while (busy() || Thread.sleep(1).let { busy() }) {
            waited = true
            Thread.sleep(5)
        }
        return waited
    }

    /** What the screen shows: labels and buttons in order ([X*] focused, [X-] disabled), toasts, other screens. */
    fun screen(): String {
        val lines = mutableListOf<String>()
        generateSequence { shadowOf(app).nextStartedActivity }.filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
            .forEach { lines += "opens ${it.action ?: it.component?.className}" }
        val toasts = ShadowToast.shownToastCount()
        if (toasts > toastsSeen) lines += "toast: ${ShadowToast.getTextOfLatestToast()}"
        toastsSeen = toasts
        val activity = foreground()
        lines += when (activity) {
            null -> "home screen"
            is VideoPlayerActivity -> {
                val video = views(activity.window.decorView).filterIsInstance<TextureView>().first()
                val media = mediaPlayer
                val state = if (media == null) "" else runCatching {
                    "${if (media.isPlaying) "playing" else "paused"} ${clock(media.currentPosition)}/${clock(media.duration)} "
                }.getOrDefault("")
                "video: $state${media?.videoWidth}x${media?.videoHeight} scale ${video.scaleX}x${video.scaleY}"
            }
            else -> views(activity.window.decorView).filter { it.isShown && it is TextView }.joinToString(" ") {
                val text = (it as TextView).text
                if (it is Button) "[$text${if (it.isFocused) "*" else ""}${if (!it.isEnabled) "-" else ""}]" else text
            } + if (activity.window.attributes.screenBrightness >= 0f) " (dimmed ${activity.window.attributes.screenBrightness})" else ""
        }
        return lines.joinToString("\n  ")
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun clock(ms: Int) = String.format("%02d:%02d", ms / 60_000, ms / 1000 % 60)

    companion object {
        private const val FRAME_MS = 16L
        private val QUEUE_HEAD = MessageQueue::class.java.getDeclaredField("mMessages").apply { isAccessible = true }
        val KEYS = mapOf(
            "right" to KeyEvent.KEYCODE_DPAD_RIGHT, "left" to KeyEvent.KEYCODE_DPAD_LEFT,
            "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
            "enter" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
        )
        private val DIRECTIONS = mapOf(
            KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT,
            KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
        )
    }
}
