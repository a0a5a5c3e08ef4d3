/*
 * Handles the article view's listen action: it either pauses narration that is already playing
 * from this article, or starts the article's audio tracks through the player manager.
 */
package com.velrotor.reader

import com.velrotor.reader.audio.utils.AudioPlayerHelper
import com.velrotor.reader.audio.utils.AudioPlayerManager
import com.velrotor.reader.model.content.Article
import com.velrotor.reader.model.content.AudioTrackingSource
import com.velrotor.reader.mvvm.core.viewmodel.BaseViewModel

/**
 * Narrated articles ("listen") in the article view.
 */
class DynamicActivityViewModel(
    private val audioPlayerManager: AudioPlayerManager,
    private val audioPlayerHelper: AudioPlayerHelper
) : BaseViewModel<Any>() {

    fun hasAudio(article: Article): Boolean = article.audioTracks.isNotEmpty()

    /** Plays the article's narration; pauses it when it is the one playing. */
    fun listen(article: Article) {
        val tracks = article.audioTracks
        // Without a dialog helper the call does nothing, even when the article has tracks.
        val dialogHelper = getDialogHelper() ?: return
        if (tracks.isEmpty()) {
            return
        }
        // Pausing needs two things: playback must be running, and the current track's mediaId must
        // match any one of the article's tracks.
        if (audioPlayerHelper.isPlaying() && tracks.any { it.mediaId == audioPlayerHelper.currentTrack()?.mediaId }) {
            audioPlayerHelper.pause()
            return
        }
        // A single track goes through playSong, while two or more are queued together with
        // playAllSongs.
        val play = if (tracks.size == 1) {
            audioPlayerManager.playSong(tracks[0], AudioTrackingSource.ArticleView, dialogHelper)
        } else {
            audioPlayerManager.playAllSongs(tracks, AudioTrackingSource.ArticleView, dialogHelper)
        }
        // Both success and error are ignored here, and the subscription is kept with
        // addDisposable.
        addDisposable(play.subscribe({}, {}))
    }
}
