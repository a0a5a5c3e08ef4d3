package com.velrotor.reader.audio.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.velrotor.reader.BaseFragment
import com.velrotor.reader.core.di.app.AppComponentWrapper
import com.velrotor.reader.databinding.KioskAudioFragmentBinding
import com.velrotor.reader.ui.kioskcontent.NotifyKioskContent

/** The kiosk's audio tab: lists the narrated articles of the newest issue. */
class KioskAudioFragment : BaseFragment(), NotifyKioskContent {

    private lateinit var viewModel: KioskAudioViewModel
    private var binding: KioskAudioFragmentBinding? = null

    /**
     * viewModel is lateinit, so this must run before onCreateView reads it.
     */
    override fun initialize() {
        AppComponentWrapper.getComponent(requireActivity().application).inject(this)
        viewModel = createViewModel(KioskAudioViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val arguments = requireArguments()
        // A missing customer becomes an empty string. A missing catalog reads as 0,
        // Bundle.getInt's default.
        viewModel.setIssue(arguments.getString(ARG_CUSTOMER, ""), arguments.getInt(ARG_CATALOG))
        val binding = KioskAudioFragmentBinding.inflate(inflater, container, false)
        // The span count comes from an integer resource and is read once per view model.
        binding.recyclerView.layoutManager = GridLayoutManager(context, viewModel.spanCount)
        binding.setViewModel(viewModel)
        // Kept so the content callbacks can scroll the list. Before the view exists it is null,
        // and those calls do nothing.
        this.binding = binding
        return binding.root
    }

    /** A page beside the shown one: its list starts at the top when the user comes to it. */
    override fun onContentChanged() {
        binding?.recyclerView?.scrollToPosition(0)
    }

    /** The shown page after a swipe or a reload: its list starts at the top. */
    override fun onContentCleared() {
        binding?.recyclerView?.scrollToPosition(0)
    }

    companion object {
        private const val ARG_CUSTOMER = "customer"
        private const val ARG_CATALOG = "catalog"
        private const val ARG_POSITION = "position"

        /**
         * The issue goes in the arguments because they outlive re-creation of the fragment, while
         * plain fields do not.
         */
        fun newInstance(customer: String, catalog: Int, position: Int): Fragment = KioskAudioFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_CUSTOMER, customer)
                putInt(ARG_CATALOG, catalog)
                putInt(ARG_POSITION, position)
            }
        }
    }
}
