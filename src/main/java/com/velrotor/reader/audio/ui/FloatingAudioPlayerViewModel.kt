/*
 * Drives a floating player widget from the player helper's state stream. onAttach subscribes and
 * maps each state to visibility, buffering spinner, animation and alpha values. Playing and Pause
 * look up the track in the repository to show its album art. currentTrack is shared between those
 * two branches, so Pause reloads the art only when the media id has changed. A long press on the
 * widget stops playback, and openBottomSheet emits an event for the view to handle.
 */
package com.velrotor.reader.audio.ui

import android.view.View
import com.velrotor.reader.R
import com.velrotor.reader.audio.network.AudioRepository
import com.velrotor.reader.audio.utils.AudioPlayerHelper
import com.velrotor.reader.model.content.AudioTrack
import com.velrotor.reader.mvvm.core.BR
import com.velrotor.reader.mvvm.core.viewmodel.BaseViewModel
import com.velrotor.reader.mvvm.core.viewmodel.bindable

class FloatingAudioPlayerViewModel(
    private val audioRepository: AudioRepository,
    private val audioPlayerHelper: AudioPlayerHelper
) :
    BaseViewModel<FloatingAudioPlayerViewModel.ViewModelEvents>() {
    sealed class ViewModelEvents {
        object OpenBottomSheet : ViewModelEvents()
    }

    var visibility by bindable(View.GONE, BR.visibility)

    var imageUrl by bindable("", BR.imageUrl)
    var imageFilePath by bindable("", BR.imageFilePath)
    var alpha by bindable(1f, BR.alpha)
    var bufferVisibility by bindable(View.GONE, BR.bufferVisibility)
    var bottomPadding by bindable(0, BR.bottomPadding)
    var rightPadding by bindable(0, BR.rightPadding)
    var animationRunning by bindable(false, BR.animationRunning)
    var visibilityOfAnimation by bindable(View.GONE, BR.visibilityOfAnimation)
    var isOpen = false
    /**
     * This holds the last track looked up for Playing or Pause. It is null until one of those
     * states arrives or when the repository finds no track.
     */
    private var currentTrack: AudioTrack? = null
    override fun onAttach() {
        super.onAttach()
        // The subscription is registered through addDisposable so it is tied to the view model's
        // disposables rather than left running on its own.
        addDisposable(
            audioPlayerHelper.getStateObservable().subscribe { state ->
                if (state == AudioPlayerHelper.AudioPlayerState.Idle) {
                    visibility = View.GONE
                    bufferVisibility = View.GONE
                    animationRunning = false
                    visibilityOfAnimation = View.GONE
                    alpha = 1f
                } else if (state is AudioPlayerHelper.AudioPlayerState.Buffering) {
                    visibility = View.VISIBLE
                    bufferVisibility = View.VISIBLE
                    animationRunning = false
                    visibilityOfAnimation = View.GONE
                    alpha = 1f
                } else if (state is AudioPlayerHelper.AudioPlayerState.Playing) {
                    visibility = View.VISIBLE
                    bufferVisibility = View.GONE
                    alpha = 1f
                    animationRunning = true
                    visibilityOfAnimation = View.VISIBLE
                    // Playing looks up the track again even when the media id is unchanged. A null
                    // result clears both art fields to empty strings.
                    currentTrack = audioRepository.getAudioTrack(state.mediaId)
                    imageFilePath = currentTrack?.getAlbumArtAbsolutePath() ?: ""
                    imageUrl = currentTrack?.albumArtUrl ?: ""
                } else if (state is AudioPlayerHelper.AudioPlayerState.Pause) {
                    visibility = View.VISIBLE
                    bufferVisibility = View.GONE
                    animationRunning = false
                    visibilityOfAnimation = View.VISIBLE
                    // Pause dims the widget to half opacity and keeps the animation view visible
                    // but stopped.
                    alpha = 0.5f
                    // The lookup is skipped when the cached track already matches, for example
                    // when the track that was playing is paused.
                    if (currentTrack?.mediaId != state.mediaId) {
                        currentTrack = audioRepository.getAudioTrack(state.mediaId)
                        imageFilePath = currentTrack?.getAlbumArtAbsolutePath() ?: ""
                        imageUrl = currentTrack?.albumArtUrl ?: ""
                    }
                }
            }
        )
    }

    val longClickListener = View.OnLongClickListener { view ->
        when (view.id) {
            // The long press is consumed only on the floating constraint and stops playback there.
            // Other views return false so their normal long-press handling goes on.
            R.id.floating_audio_constraint -> {
                audioPlayerHelper.stop()
                true
            }
            else -> {
                false
            }
        }
    }

    fun openBottomSheet() {
        // The view model only emits the event, and the observing view performs the actual opening.
        emitViewModelEvent(ViewModelEvents.OpenBottomSheet)
    }
}
