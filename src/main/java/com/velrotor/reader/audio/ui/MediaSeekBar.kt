/*
 * Ties a seek bar to a media controller. The controller callback resets the range to the track's
 * duration on new metadata and re-syncs the bar on each playback state. While playing, a linear
 * ValueAnimator runs the progress from the current position to the end in real time, in place of
 * polling. A drag stops the animation and holds off updates, and releasing seeks the controller.
 * clearMediaController unregisters the callback that setMediaController registers.
 */
package com.velrotor.reader.audio.ui

import android.animation.ValueAnimator
import android.content.Context
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * Seek bar that follows the playback of a media session: its range is the track's duration, it moves
 * with the position while playing, and dragging it seeks.
 */
class MediaSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.seekBarStyle
) : AppCompatSeekBar(context, attrs, defStyleAttr) {

    private var controller: MediaControllerCompat? = null
    private var animator: ValueAnimator? = null
    /**
     * Is true while the user drags; animator updates and state syncs then leave the progress
     * alone.
     */
    private var tracking = false

    private val callback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            follow(state)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            val duration = metadata?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) ?: 0L
            progress = 0
            // An unknown or zero duration gives a range of 0, so the bar stays empty and follow
            // starts no animation.
            max = if (duration > 0) duration.toInt() else 0
        }
    }

    init {
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                tracking = true
                stopAnimation()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                tracking = false
                controller?.transportControls?.seekTo(progress.toLong())
            }
        })
    }

    fun setMediaController(mediaController: MediaControllerCompat) {
        clearMediaController()
        controller = mediaController
        mediaController.registerCallback(callback)
        callback.onMetadataChanged(mediaController.metadata)
        follow(mediaController.playbackState)
    }

    fun clearMediaController() {
        controller?.unregisterCallback(callback)
        controller = null
        stopAnimation()
    }

    private fun follow(state: PlaybackStateCompat?) {
        stopAnimation()
        if (state == null || tracking) return
        // The reported position dates from lastPositionUpdateTime, so the time since then, scaled
        // by speed, is added. For example, 10000 ms reported 2000 ms ago at speed 1.5 gives 13000.
        val elapsed = if (state.state == PlaybackStateCompat.STATE_PLAYING && state.lastPositionUpdateTime > 0) {
            ((SystemClock.elapsedRealtime() - state.lastPositionUpdateTime) *
                (if (state.playbackSpeed > 0) state.playbackSpeed else 1f)).toLong()
        } else 0L
        val position = (state.position + elapsed).toInt().coerceAtMost(max)
        progress = position
        // The animation runs from the position to max over that distance divided by speed, in ms.
        // At 13000 of 60000 and speed 1.5 it lasts 31333 ms.
        if (state.state == PlaybackStateCompat.STATE_PLAYING && max > position) {
            val speed = if (state.playbackSpeed > 0) state.playbackSpeed else 1f
            animator = ValueAnimator.ofInt(position, max).apply {
                duration = ((max - position) / speed).toLong()
                interpolator = LinearInterpolator()
                addUpdateListener { if (!tracking) progress = it.animatedValue as Int }
                start()
            }
        }
    }

    private fun stopAnimation() {
        animator?.cancel()
        animator = null
    }

    override fun onDetachedFromWindow() {
        stopAnimation()
        super.onDetachedFromWindow()
    }
}
