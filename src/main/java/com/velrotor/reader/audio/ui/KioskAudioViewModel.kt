/*
 * Loads one issue's narrated tracks and keeps their cards in step with the shared player. setIssue
 * must come before onAttach, which fetches the tracks on an IO thread. On the main thread the
 * tracks become item view models for the grid adapter, while a second subscription maps each
 * player state onto the cards. Clicks on a card or on the play-all button go to the player manager
 * together with the dialog helper it needs.
 */
package com.velrotor.reader.audio.ui

import android.view.View
import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.audio.network.AudioRepository
import com.velrotor.reader.audio.utils.AudioPlayerHelper
import com.velrotor.reader.audio.utils.AudioPlayerHelper.AudioPlayerState
import com.velrotor.reader.audio.utils.AudioPlayerManager
import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.AudioTrack
import com.velrotor.reader.model.content.AudioTrackingSource
import com.velrotor.reader.mvvm.core.viewmodel.BaseViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** The kiosk audio tab: the narrated articles of one issue, played one by one or all in a row. */
class KioskAudioViewModel(
    private val audioRepository: AudioRepository,
    private val audioPlayerManager: AudioPlayerManager,
    private val audioPlayerHelper: AudioPlayerHelper
) : BaseViewModel<Any>(), AudioItemCallback {

    val adapter = KioskAudioGridAdapter()
    val spanCount: Int by lazy { Application.getVolatileResources().getInteger(R.integer.audio_kiosk_span_count) }

    private var customer = ""
    /**
     * Stays minus one until setIssue supplies the real catalog number.
     */
    private var catalog = -1
    private var items: List<AudioItemViewModel> = emptyList()

    /** The issue whose tracks are listed; they load when the tab starts. */
    fun setIssue(customer: String, catalog: Int) {
        this.customer = customer
        this.catalog = catalog
    }

    override fun onAttach() {
        super.onAttach()
        addDisposable(
            audioRepository.getAudioTracks(customer, catalog)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showTracks(it) }, { Logging.error(this, "Loading the audio tracks of $customer/$catalog failed", it) })
        )
        addDisposable(
            audioPlayerHelper.getStateObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { applyState(it) }
        )
    }

    private fun showTracks(tracks: List<AudioTrack>) {
        val resources = Application.getVolatileResources()
        items = tracks.map { AudioItemViewModel(it, resources, this) }
        // Only the first card shows the play-all button, and an empty list shows none.
        items.firstOrNull()?.playAllButtonVisibility = View.VISIBLE
        adapter.setItems(items)
        // The state stream may have fired before the tracks arrived, when there were no cards to
        // mark, so its current value is applied again here.
        audioPlayerHelper.stateRelay.value?.let { applyState(it) }
    }

    private fun applyState(state: AudioPlayerState) {
        // Only Buffering and Playing name a track, and any other state gives a null mediaId. For
        // example, Playing of id X calls updatePlayPause(true) on X's card and
        // updatePlayPause(false) on the rest, while Buffering of X calls setBuffering(true) on X's
        // card instead.
        val mediaId = when (state) {
            is AudioPlayerState.Buffering -> state.mediaId
            is AudioPlayerState.Playing -> state.mediaId
            else -> null
        }
        items.forEach {
            if (it.audioTrack.mediaId == mediaId && state is AudioPlayerState.Buffering) it.setBuffering(true)
            else it.updatePlayPause(it.audioTrack.mediaId == mediaId)
        }
    }

    // A play is not disposed with the tab's subscriptions when the kiosk stops: one that waits for the login
    // (AuthenticateManager.login) goes on behind the login screen and plays after the sign-in
    override fun onPlayTrackClicked(currentTrack: AudioTrack) {
        // Without a dialog helper the click is dropped.
        val dialogHelper = getDialogHelper() ?: return
        audioPlayerManager.playSong(currentTrack, AudioTrackingSource.FrontPage, dialogHelper)
            .subscribe({}, { Logging.error(this, "Playing ${currentTrack.mediaId} failed", it) })
    }

    override fun onPlayAllClicked() {
        val dialogHelper = getDialogHelper() ?: return
        audioPlayerManager.playAllSongs(items.map { it.audioTrack }, AudioTrackingSource.FrontPage, dialogHelper)
            .subscribe({}, { Logging.error(this, "Playing the tracks of $customer/$catalog failed", it) })
    }
}
