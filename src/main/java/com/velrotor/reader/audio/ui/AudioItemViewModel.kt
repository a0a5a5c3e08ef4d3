/*
 * Turns one AudioTrack into bindable fields for a list row, filling them once in the constructor.
 * Playback code then calls setBuffering and updatePlayPause to switch the row between a buffering
 * indicator and a play or pause icon. clickListener passes taps on the play or play-all button to
 * the callback.
 */
package com.velrotor.reader.audio.ui

import android.text.format.DateUtils
import android.view.View
import com.velrotor.reader.BR
import com.velrotor.reader.R
import com.velrotor.reader.base.utils.VolatileResources
import com.velrotor.reader.model.content.AudioTrack
import com.velrotor.reader.mvvm.core.viewmodel.BaseViewModel
import com.velrotor.reader.mvvm.core.viewmodel.bindable

class AudioItemViewModel(
    val audioTrack: AudioTrack,
    private val resources: VolatileResources,
    val callback: AudioItemCallback
) : BaseViewModel<Any>() {

    var title: String by bindable("", BR.title)
    var pageNumber: String by bindable("", BR.pageNumber)
    var imageUrl: String by bindable("", BR.imageUrl)
    var byline: String by bindable("", BR.byline)
    var category: String by bindable("", BR.category)
    var bufferVisibility: Int by bindable(View.GONE, BR.bufferVisibility)
    var playPauseDrawable: Int by bindable(R.drawable.ic_play_audio_card, BR.playPauseDrawable)
    var imageFilePath: String by bindable("", BR.imageFilePath)
    var playPauseVisibility: Int by bindable(View.VISIBLE, BR.playPauseVisibility)
    var duration: String by bindable("", BR.duration)
    var playAllButtonVisibility: Int by bindable(View.GONE, BR.playAllButtonVisibility)

    init {
        title = audioTrack.title
        // pageNumber stays empty when page is -1 or lower; page 0 is still shown.
        if (audioTrack.page > -1) {
            pageNumber = resources.getString(R.string.page, audioTrack.page)
        }
        imageUrl = audioTrack.albumArtUrl
        imageFilePath = audioTrack.getAlbumArtAbsolutePath()
        byline = audioTrack.byline ?: ""
        category = audioTrack.category ?: ""
        // The duration is turned into seconds with the track's own TimeUnit and then formatted, so
        // 125 seconds becomes "02:05".
        duration = DateUtils.formatElapsedTime(audioTrack.durationUnit.toSeconds(audioTrack.duration))
    }

    fun setBuffering(isBuffering: Boolean) {
        bufferVisibility = if (isBuffering) View.VISIBLE else View.GONE
        // Buffering hides the play/pause icon. Turning buffering off does not show the icon again;
        // only updatePlayPause does that.
        if (bufferVisibility == View.VISIBLE)
            playPauseVisibility = View.GONE
    }

    /**
     * Every call ends the buffering display and shows the icon. The pause drawable appears while
     * playing and the play drawable otherwise.
     */
    fun updatePlayPause(isPlaying: Boolean) {
        playPauseVisibility = View.VISIBLE
        bufferVisibility = View.GONE
        playPauseDrawable = if (isPlaying) R.drawable.ic_pause_audio_card else R.drawable.ic_play_audio_card
    }

    /**
     * The handler dispatches on view id, and taps on any other id are ignored.
     */
    val clickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.audio_play_all_button -> {
                callback.onPlayAllClicked()
            }
            R.id.audio_item_play -> {
                callback.onPlayTrackClicked(audioTrack)
            }
        }
    }

}
