/*
 * Drives the bindable UI state of a bottom-sheet audio player from the player helper's state
 * stream. onAttach subscribes to that stream on an io thread and handles each state on the main
 * thread. Idle, Buffering, Playing and Pause are mapped to cleared fields, a buffer indicator, a
 * play/pause icon, and track metadata looked up by media id. While playing, a 100 ms interval asks
 * the helper for the playback position and formats the elapsed and remaining times. Clicks on the
 * transport buttons go straight to the helper.
 */
package com.velrotor.reader.audio.ui.player

import android.support.v4.media.session.MediaControllerCompat
import android.text.format.DateUtils
import android.view.View
import com.velrotor.reader.Application
import com.velrotor.reader.BR
import com.velrotor.reader.R
import com.velrotor.reader.audio.network.AudioRepository
import com.velrotor.reader.audio.utils.AudioPlayerHelper
import com.velrotor.reader.audio.utils.PlaybackTimeStatus
import com.velrotor.reader.base.utils.DateHelper
import com.velrotor.reader.base.utils.VolatileResources
import com.velrotor.reader.model.content.AudioTrack
import com.velrotor.reader.mvvm.core.viewmodel.BaseViewModel
import com.velrotor.reader.mvvm.core.viewmodel.bindableProperty
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class AudioPlayerUIViewModel(
  private val audioRepository: AudioRepository,
  private val audioPlayerHelper: AudioPlayerHelper
) : BaseViewModel<Any>() {

  /**
   * The last bound track. Pause compares its mediaId with the incoming one to avoid rebinding the
   * same track.
   */
  private var track: AudioTrack? = null

  private val resources: VolatileResources by lazy { Application.getVolatileResources() }

  var title by bindableProperty("", BR.title)
  var imageUrl by bindableProperty("", BR.imageUrl)
  var imageFilePath by bindableProperty("", BR.imageFilePath)
  var byline by bindableProperty("", BR.byline)
  var bufferVisibility by bindableProperty(View.GONE, BR.bufferVisibility)
  var timePast by bindableProperty("", BR.timePast)
  var timeRemaining by bindableProperty("", BR.timeRemaining)
  var playPauseDrawableRes by bindableProperty(R.drawable.ic_play_bottom_sheet, BR.playPauseDrawableRes)
  var date by bindableProperty("", BR.date)
  /**
   * Filled from the helper on the first state emission while it is null. It is cleared on Idle and
   * on detach, so a later emission fetches it again.
   */
  var mediaControllerCompat: MediaControllerCompat? by bindableProperty(null, BR.mediaControllerCompat)

  /**
   * Kept apart from the base class disposables so that a restart or an Idle state can cancel just
   * the poller.
   */
  private var playbackUpdateDisposable: Disposable? = null

  val onClickListener = View.OnClickListener {
    with(audioPlayerHelper) {
      when (it.id) {
        R.id.audio_player_start_over_button -> seekToStart()
        R.id.audio_player_rewind_button -> rewind()
        R.id.audio_player_play_pause_button -> {
          // Toggles on the helper's reported state, not on the icon currently shown.
          if (isPlaying()) pause() else resume()
        }
        R.id.audio_player_forward_button -> forward()
        R.id.audio_player_skip_next -> play()
        R.id.audio_player_power_off -> stop()
      }
    }
  }

  private fun startPlaybackUpdater() {
    // Disposing first keeps a single poller, because every Playing emission calls
    // applyPlayingState(true), which restarts polling.
    playbackUpdateDisposable?.dispose()
    // The zero initial delay shows the times at once. Each tick asks the helper asynchronously,
    // and updateTimes runs in its callback.
    playbackUpdateDisposable =
      Flowable.interval(0, 100, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()).subscribeBy(onNext = {
          audioPlayerHelper.requestPlaybackTime { updateTimes(it) }
        }, onError = {

          // Ignored
        }
        )
        .apply { addDisposable(this) }
  }

  override fun onAttach() {
    super.onAttach()
    audioPlayerHelper.getStateObservable().subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread()).subscribe {
        if (mediaControllerCompat == null) {
          mediaControllerCompat = audioPlayerHelper.mediaController
        }
        when (it) {
          AudioPlayerHelper.AudioPlayerState.Idle -> {
            playbackUpdateDisposable?.dispose()
            title = ""
            date = ""
            imageUrl = ""
            imageFilePath = ""
            byline = ""
            timePast = ""
            timeRemaining = ""
            applyPlayingState(false)
            applyBufferVisibility(false)
            mediaControllerCompat = null
          }
          is AudioPlayerHelper.AudioPlayerState.Buffering -> {
            applyPlayingState(false)
            applyBufferVisibility(true)
          }
          is AudioPlayerHelper.AudioPlayerState.Playing -> {
            // Playing rebinds the track on every emission, even when the media id has not changed.
            bindTrack(audioRepository.getAudioTrack(it.mediaId))
            applyPlayingState(true)
            applyBufferVisibility(false)
          }
          is AudioPlayerHelper.AudioPlayerState.Pause -> {
            if (track?.mediaId != it.mediaId) {
              bindTrack(audioRepository.getAudioTrack(it.mediaId))
            }
            applyPlayingState(false)
            applyBufferVisibility(false)
          }
        }
      }.apply { addDisposable(this) }
  }

  override fun onDetach() {
    super.onDetach()
    // The next attach restores this from the helper on its first state emission.
    mediaControllerCompat = null
  }

  private fun bindTrack(newTrack: AudioTrack?) {
    track = newTrack
    track?.let {
      imageFilePath = it.getAlbumArtAbsolutePath()
      imageUrl = it.albumArtUrl
      title = it.title
      byline = it.byline ?: ""
      // A null or blank date leaves the previously bound date in place, since date is not reset
      // here.
      if (!it.date.isNullOrBlank()) {
        val dateFormat = resources.getString(R.string.bottom_audio_player_date_format)
        date = DateHelper.formatDate(it.date, dateFormat)
      }
    }
  }

  private fun applyBufferVisibility(visible: Boolean) {
    bufferVisibility =
      if (visible) View.VISIBLE
      else View.GONE
  }

  private fun applyPlayingState(playing: Boolean) {
    if (playing) startPlaybackUpdater()
    // The buffer is always hidden here, so callers must set visibility after this call. Buffering
    // relies on that order to end up with the indicator visible.
    bufferVisibility = View.GONE
    playPauseDrawableRes = (if (playing) R.drawable.ic_pause_bottom_sheet
    else R.drawable.ic_play_bottom_sheet)
  }

  private fun updateTimes(status: PlaybackTimeStatus) {
    // For example, a duration of 185000 ms at position 60000 ms gives 125 s, shown as "-2:05",
    // with an elapsed time of "1:00". Truncation means an overshoot under one second gives 0 and
    // shows "-0:00". Only a full second past the duration yields "-:-".
    val msRemaining =
      TimeUnit.MILLISECONDS.toSeconds(status.duration - status.currentPosition)
    timePast =
      DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(status.currentPosition))
    timeRemaining = if (msRemaining < 0) {
      "-:-"
    } else {
      "-${DateUtils.formatElapsedTime(msRemaining)}"
    }
  }

}
