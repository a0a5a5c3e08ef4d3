/*
 * Bottom-sheet dialog holding the full player's view model, taken from the app component's factory
 * and added to the fragment's lifecycle as an observer. Between onStart and onStop it watches the
 * player state and dismisses itself once the player turns Idle.
 */
package com.velrotor.reader.audio.ui.player

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.velrotor.reader.audio.utils.AudioPlayerHelper
import com.velrotor.reader.core.di.app.AppComponentWrapper
import com.velrotor.reader.databinding.AudioPlayerBottomSheetDialogBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import javax.inject.Inject

/** The full audio player that the floating mini-player opens; it closes when playback stops. */
class AudioPlayerUIBottomSheet : BottomSheetDialogFragment() {

    @Inject
    lateinit var audioPlayerHelper: AudioPlayerHelper

    private lateinit var viewModel: AudioPlayerUIViewModel
    private var stateDisposable: Disposable? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val component = AppComponentWrapper.getComponent(requireActivity().application)
        component.inject(this)
        // Done in onAttach, so the injected helper and the view model exist before onCreateView
        // and onStart use them.
        viewModel = ViewModelProviders.of(this, component.viewModelFactory).get(AudioPlayerUIViewModel::class.java)
        lifecycle.addObserver(viewModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = AudioPlayerBottomSheetDialogBinding.inflate(inflater)
        binding.setViewModel(viewModel)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        stateDisposable = audioPlayerHelper.getStateObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { if (it == AudioPlayerHelper.AudioPlayerState.Idle) dismissAllowingStateLoss() }
    }

    override fun onStop() {
        // The subscription is disposed on each stop and made again on each start, so a stopped
        // sheet ignores state changes.
        stateDisposable?.dispose()
        super.onStop()
    }
}
