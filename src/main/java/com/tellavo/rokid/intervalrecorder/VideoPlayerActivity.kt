/*
 * Plays one video full screen from a URI passed as a string extra, and closes when playback ends
 * or fails or the user backs out. onCreate only builds a black, immersive TextureView. The
 * MediaPlayer and its Surface are created once the view's texture is available, prepared
 * asynchronously, and started when preparation finishes. Both are released together, on texture
 * destruction or in onDestroy.
 */
package com.tellavo.rokid.intervalrecorder

import android.app.Activity
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout

class VideoPlayerActivity : Activity(), TextureView.SurfaceTextureListener {
    private lateinit var video: TextureView
    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    private var source: Uri? = null
    /**
     * Set in onPause only if the player was playing, so onResume restarts only a video that the
     * pause stopped, never one the user had paused.
     */
    private var resumeOnReturn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        source = intent.getStringExtra(EXTRA_URI)?.let(Uri::parse)
        // Returning before setContentView means no TextureView exists, so the surface callback,
        // which reads source with !!, never runs.
        if (source == null) {
            finish()
            return
        }
        video = TextureView(this).apply {
            surfaceTextureListener = this@VideoPlayerActivity
            isOpaque = true
            @Suppress("DEPRECATION")
            systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        // No scrims, titles, or controls: the video fills the display.
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(video, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
        })
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(texture)
        player = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            // A file that was deleted or cannot be read throws here; the player closes as on an error.
            if (runCatching { setDataSource(this@VideoPlayerActivity, source!!) }.isFailure) {
                release()
                finish()
                return
            }
            setSurface(surface)
            setScreenOnWhilePlaying(true)
            // Starting here rather than after prepareAsync is required, since start is only valid
            // once preparation has finished.
            setOnPreparedListener {
                isLooping = false
                fitVideo(videoWidth, videoHeight)
                start()
            }
            setOnVideoSizeChangedListener { _, videoWidth, videoHeight ->
                fitVideo(videoWidth, videoHeight)
            }
            setOnCompletionListener { finish() }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            setOnErrorListener { _, _, _ ->
                finish()
                true
            }
            prepareAsync()
        }
    }

    private fun fitVideo(videoWidth: Int, videoHeight: Int) {
        // Waits until both the video size and the laid-out view size are known, because a zero
        // would divide by zero or give a zero scale.
        if (videoWidth <= 0 || videoHeight <= 0 || video.width <= 0 || video.height <= 0) return
        val viewRatio = video.width.toFloat() / video.height
        val videoRatio = videoWidth.toFloat() / videoHeight
        // Shrinks one axis around the view's centre. For a 1280x720 view (ratio 1.78) and a
        // 640x480 video (ratio 1.33), scaleX = 1.33 / 1.78 = 0.75 and scaleY = 1, which leaves
        // black bars on the left and right.
        video.scaleX = if (videoRatio > viewRatio) 1f else videoRatio / viewRatio
        video.scaleY = if (videoRatio > viewRatio) viewRatio / videoRatio else 1f
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        player?.let { fitVideo(it.videoWidth, it.videoHeight) }
    }
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        releasePlayer()
        // True lets the view release the texture now that the player no longer draws into it.
        return true
    }
    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER -> {
                player?.let { if (it.isPlaying) it.pause() else it.start() }
                true
            }
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                finish()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

    override fun onPause() {
        // Playback stops while the screen is left and goes on when it comes back.
        resumeOnReturn = player?.isPlaying == true
        if (resumeOnReturn) player?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (resumeOnReturn) player?.start()
        resumeOnReturn = false
    }

    override fun onDestroy() {
        releasePlayer()
        super.onDestroy()
    }

    private fun releasePlayer() {
        // stop can throw in states where it is not allowed, such as before preparation finishes,
        // so it is guarded and release still runs. Setting both fields to null makes a second
        // call, such as onDestroy after the texture was destroyed, do nothing.
        runCatching { player?.stop() }
        player?.release()
        player = null
        surface?.release()
        surface = null
    }

    companion object {
        const val EXTRA_URI = "video_uri"
    }
}
