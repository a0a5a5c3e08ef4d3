/*
 * Adds the mini-player to the activity's content view on the first attachViewModel call, and later
 * calls reuse that view. It sits in a wrap-content FrameLayout placed at the activity's gravity,
 * and show and hide toggle only that container. View-model events are followed until the activity
 * stops, and an open-sheet event opens the bottom-sheet player.
 */
package com.velrotor.reader.audio.utils

import android.view.ViewGroup
import android.widget.FrameLayout
import com.trello.rxlifecycle3.android.ActivityEvent
import com.velrotor.reader.BaseKtActivity
import com.velrotor.reader.audio.ui.FloatingAudioPlayerViewModel
import com.velrotor.reader.audio.ui.player.AudioPlayerUIBottomSheet
import com.velrotor.reader.databinding.AudioPlayerFloatingViewBinding
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The floating mini-player of a screen: laid over the activity's content at its gravity, it shows the
 * state of the player and opens the bottom-sheet player when tapped.
 */
class FloatingAudioViewHelper(private val activity: BaseKtActivity) {

    private var container: FrameLayout? = null
    private var binding: AudioPlayerFloatingViewBinding? = null

    fun attachViewModel(viewModel: FloatingAudioPlayerViewModel) {
        // Activities whose isEnabled is false get no mini-player, and show and hide then do
        // nothing because the container stays null.
        if (!activity.isEnabled()) return
        val binding = binding ?: inflate()
        binding.setViewModel(viewModel)
        viewModel.getViewModelEvents()
            .compose(activity.bindUntilEvent(ActivityEvent.STOP))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (it == FloatingAudioPlayerViewModel.ViewModelEvents.OpenBottomSheet) openBottomSheet()
            }
    }

    private fun inflate(): AudioPlayerFloatingViewBinding {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val container = FrameLayout(activity)
        content.addView(container, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, activity.getGravity()))
        this.container = container
        return AudioPlayerFloatingViewBinding.inflate(activity.layoutInflater, container, true).also { binding = it }
    }

    private fun openBottomSheet() {
        val fragmentManager = activity.supportFragmentManager
        // The tag check keeps a second tap from stacking another sheet. The saved-state check
        // skips the show, whose commit would throw after the state is saved.
        if (fragmentManager.findFragmentByTag(BOTTOM_SHEET_TAG) == null && !fragmentManager.isStateSaved) {
            AudioPlayerUIBottomSheet().show(fragmentManager, BOTTOM_SHEET_TAG)
        }
    }

    fun show() {
        container?.visibility = android.view.View.VISIBLE
    }

    fun hide() {
        container?.visibility = android.view.View.GONE
    }

    private companion object {
        const val BOTTOM_SHEET_TAG = "audio_player_bottom_sheet"
    }
}
