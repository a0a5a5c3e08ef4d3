/*
 * Base class for audio players that ties playback to Android audio focus and to the becoming-noisy
 * broadcast. Subclasses supply onPlay, onStop and isPlaying. Calling resume requests focus and
 * registers the noisy receiver only if focus is granted, while pause and stop release them. The
 * inner focus listener calls back into pause, resume and stop, and shares the pausedByFocusLoss
 * flag with pause so that a transient loss keeps focus and can later resume.
 */
package com.velrotor.reader.audio.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import com.velrotor.reader.Application

abstract class AbstractAudioPlayerHelper {
    private val context: Context = Application.getAppContext()
    private val noisyFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    private val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val audioFocusHelper = AudioFocusHelper()
    /**
     * Fires when audio output is about to turn noisy (for example, headphones unplugged), and
     * pauses only if isPlaying reports true.
     */
    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY &&
                this@AbstractAudioPlayerHelper.isPlaying()
            ) {
                pause()
            }
        }
    }
    /**
     * Makes register and unregister each run at most once in a row, since unregistering a receiver
     * that is not registered throws.
     */
    private var receiverRegistered = false
    /**
     * Set only when a transient loss paused active playback, and cleared on a later gain or on a
     * permanent loss.
     */
    private var pausedByFocusLoss = false

    private inner class AudioFocusHelper : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    // Resume only playback that a transient focus loss paused
                    if (pausedByFocusLoss && !this@AbstractAudioPlayerHelper.isPlaying()) {
                        resume()
                    }
                    pausedByFocusLoss = false
                }

                AudioManager.AUDIOFOCUS_LOSS -> {
                    // A permanent loss drops focus and clears the flag before stop, and stop then
                    // abandons focus again and calls onStop.
                    audioManager.abandonAudioFocus(this)
                    pausedByFocusLoss = false
                    stop()
                }

                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    if (this@AbstractAudioPlayerHelper.isPlaying()) {
                        pausedByFocusLoss = true
                        pause()
                    }
                }

                else -> {}
            }
        }

        fun requestFocus(): Boolean {
            return audioManager.requestAudioFocus(
                this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN
            ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }

        fun abandonFocus() {
            audioManager.abandonAudioFocus(this)
        }
    }

    private fun registerNoisyReceiver() {
        if (!receiverRegistered) {
            context.registerReceiver(noisyReceiver, noisyFilter)
            receiverRegistered = true
        }
    }

    private fun unregisterNoisyReceiver() {
        if (receiverRegistered) {
            context.unregisterReceiver(noisyReceiver)
            receiverRegistered = false
        }
    }

    open fun pause() {
        // After a transient loss, focus is kept so the listener stays registered and can still
        // receive the gain that resumes playback.
        if (!pausedByFocusLoss) {
            audioFocusHelper.abandonFocus()
        }
        unregisterNoisyReceiver()
    }

    open fun resume() {
        // The noisy receiver is registered only when focus is granted, so a denied request leaves
        // both focus and receiver untouched.
        if (audioFocusHelper.requestFocus()) {
            registerNoisyReceiver()
        }
    }

    /**
     * Only delegates to onPlay; it neither requests focus nor registers the receiver.
     */
    fun play(){
        onPlay()
    }

    protected abstract fun onPlay()

    fun stop() {
        audioFocusHelper.abandonFocus()
        unregisterNoisyReceiver()
        onStop()
    }

    protected abstract fun onStop()

    abstract fun isPlaying(): Boolean
}
