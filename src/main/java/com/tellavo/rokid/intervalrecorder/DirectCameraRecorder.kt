/*
 * Records one video clip with microphone audio into an MP4 file by using a MediaRecorder's input
 * surface as the only camera2 capture target. start() picks a camera and a size, prepares the
 * recorder and opens the camera. Then onOpened calls createSession, and onConfigured starts the
 * repeating request and the recorder. The camera callbacks run on the given handler. The fields
 * camera, session, recorder and started are reset together by cleanup(). stop() finalizes and
 * reports the clip and abandon() discards it. Both set abandoned, so a later camera callback
 * closes what it receives.
 */
package com.tellavo.rokid.intervalrecorder

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.MediaRecorder
import android.os.Handler
import android.util.Size
import java.io.File

@Suppress("DEPRECATION")
class DirectCameraRecorder(private val context: Context, private val handler: Handler) {
    /**
     * onStarted follows a successful media.start(), onStopped gets a non-empty file, and onError
     * reports any failure, after which the file has been deleted.
     */
    interface Callback {
        fun onStarted()
        fun onStopped(file: File)
        fun onError(message: String)
    }

    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var recorder: MediaRecorder? = null
    private var callback: Callback? = null
    private var output: File? = null
    /**
     * Cleared by start() and set by stop() and abandon(); onOpened and onConfigured check it
     * before storing anything.
     */
    private var abandoned = false
    /**
     * True only after media.start() returned, so stop() calls recorder.stop() only on a recorder
     * that is actually recording.
     */
    private var started = false

    @SuppressLint("MissingPermission")
    fun start(file: File, callback: Callback) {
        // A second start() is refused without touching output or callback, so the running
        // recording is unaffected.
        if (camera != null || recorder != null) {
            callback.onError("Camera is already in use")
            return
        }
        this.output = file
        this.callback = callback
        abandoned = false
        try {
            val cameraId = chooseCamera()
            val characteristics = manager.getCameraCharacteristics(cameraId)
            val size = chooseVideoSize(characteristics)
            // Falls back to 90 when the sensor orientation is missing; the value becomes the
            // orientation hint written into the MP4.
            val orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
            val media = MediaRecorder()
            // Stored at once, so a setter or prepare() that throws leaves it for cleanup() to release.
            this.recorder = media
            // MediaRecorder needs sources before the output format and the format before the
            // encoder and size settings, so these calls keep that order.
            media.setAudioSource(MediaRecorder.AudioSource.MIC)
            media.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            media.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            media.setOutputFile(file.absolutePath)
            // Encodes video at 8 Mbit/s and 30 fps, and AAC audio at 128 kbit/s and 44.1 kHz.
            media.setVideoEncodingBitRate(8_000_000)
            media.setVideoFrameRate(30)
            media.setVideoSize(size.width, size.height)
            media.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            media.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            media.setAudioEncodingBitRate(128_000)
            media.setAudioSamplingRate(44_100)
            media.setOrientationHint(orientation)
            media.prepare()
            // The camera is opened only after prepare(), because the recorder's surface must exist
            // before the session is created.
            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    // stop() or abandon() already ran cleanup(), which never saw this device, so
                    // it is closed here and not stored.
                    if (abandoned) {
                        device.close()
                        return
                    }
                    camera = device
                    createSession(device, media)
                }

                // The device is closed directly because it may not be stored in camera yet; fail()
                // then releases the recorder and deletes the file.
                override fun onDisconnected(device: CameraDevice) {
                    device.close()
                    fail("Camera disconnected")
                }

                override fun onError(device: CameraDevice, error: Int) {
                    device.close()
                    fail("Cannot open camera (error $error)")
                }
            }, handler)
        } catch (t: Throwable) {
            fail("Cannot prepare camera: ${t.message ?: t.javaClass.simpleName}")
        }
    }

    private fun createSession(device: CameraDevice, media: MediaRecorder) {
        try {
            // A SURFACE video source provides this surface only after prepare().
            val surface = media.surface
            device.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(captureSession: CameraCaptureSession) {
                    if (abandoned) {
                        captureSession.close()
                        return
                    }
                    session = captureSession
                    try {
                        val request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                            addTarget(surface)
                            set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
                            set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                        }.build()
                        // Frames reach the recorder surface before media.start(), and no
                        // per-capture callback is used.
                        captureSession.setRepeatingRequest(request, null, handler)
                        media.start()
                        started = true
                        callback?.onStarted()
                    } catch (t: Throwable) {
                        // If media.start() throws, started stays false and fail() tears everything
                        // down.
                        fail("Cannot start recording: ${t.message ?: t.javaClass.simpleName}")
                    }
                }

                override fun onConfigureFailed(captureSession: CameraCaptureSession) {
                    fail("Camera recording session was rejected")
                }
            }, handler)
        } catch (t: Throwable) {
            fail("Cannot configure camera: ${t.message ?: t.javaClass.simpleName}")
        }
    }

    /**
     * Takes output and callback first, because cleanup() and the callback clearing below would
     * otherwise lose them. Then it halts the camera frames, finalizes the recorder and checks the
     * file.
     */
    fun stop() {
        val file = output
        val localCallback = callback
        // A camera open or session setup still pending then closes what it gets, as after
        // abandon(), and reports nothing more to the caller.
        abandoned = true
        callback = null
        try {
            // Errors are ignored here because cleanup() closes the session anyway.
            session?.stopRepeating()
            session?.abortCaptures()
        } catch (_: Throwable) {
        }
        var stopFailure: Throwable? = null
        if (started) {
            try {
                recorder?.stop()
            } catch (t: Throwable) {
                stopFailure = t
            }
        }
        cleanup()
        // A failed recorder.stop() deletes the file, and the error is reported instead of the
        // clip.
        if (stopFailure != null) {
            file?.delete()
            localCallback?.onError("Could not finalize clip: ${stopFailure.message ?: stopFailure.javaClass.simpleName}")
            return
        }
        // If stop() comes before onConfigured, started is false and the file is missing or empty,
        // so an empty-clip error is reported.
        if (file != null && file.exists() && file.length() > 0L) {
            localCallback?.onStopped(file)
        } else {
            localCallback?.onError("Camera produced an empty clip")
        }
    }

    /**
     * Tears down everything and deletes the file without calling the callback; output is cleared.
     */
    fun abandon() {
        val file = output
        abandoned = true
        callback = null
        cleanup()
        file?.delete()
        output = null
    }

    /**
     * Picks the first back-facing camera in the id list, else the first camera. Without any camera
     * it throws, and the catch in start() turns that into fail().
     */
    private fun chooseCamera(): String =
        manager.cameraIdList.firstOrNull { id ->
            manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_BACK
        } ?: manager.cameraIdList.firstOrNull() ?: throw IllegalStateException("No camera found")

    /**
     * Picks exactly 1920x1080, else the largest size that fits inside it, else the largest size
     * overall, else 1920x1080 when the map lists none. Example: for 2560x1440 and 1280x720, it
     * returns 1280x720. Areas are computed as Long.
     */
    private fun chooseVideoSize(characteristics: CameraCharacteristics): Size {
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val sizes = map?.getOutputSizes(MediaRecorder::class.java)?.toList().orEmpty()
        return sizes.firstOrNull { it.width == 1920 && it.height == 1080 }
            ?: sizes.filter { it.width <= 1920 && it.height <= 1080 }.maxByOrNull { it.width.toLong() * it.height }
            ?: sizes.maxByOrNull { it.width.toLong() * it.height }
            ?: Size(1920, 1080)
    }

    private fun fail(message: String) {
        // The callback is read before cleanup(); the partial output file is deleted before the
        // error is reported.
        val localCallback = callback
        cleanup()
        output?.delete()
        localCallback?.onError(message)
    }

    private fun cleanup() {
        // Each close runs in its own runCatching, so one failure doesn't skip the rest; reset()
        // precedes release().
        runCatching { session?.close() }
        runCatching { camera?.close() }
        runCatching {
            recorder?.reset()
            recorder?.release()
        }
        session = null
        camera = null
        recorder = null
        started = false
    }
}
