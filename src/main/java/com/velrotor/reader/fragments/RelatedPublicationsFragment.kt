/*
 * Shows related publications for a spread in a grid. newInstance packs the spread and the item
 * list into arguments, onCreate unpacks them, and onCreateView builds the list with the adapter
 * and a grid layout whose header spans the full row. The grid has two columns on tablets or in
 * landscape and one otherwise. The fragment joins spread visibility tracking but does nothing when
 * visibility changes.
 */
package com.velrotor.reader.fragments

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrotor.reader.Application
import com.velrotor.reader.BaseActivity
import com.velrotor.reader.R
import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem
import com.velrotor.reader.base.utils.Screen
import com.velrotor.reader.model.content.Spread

class RelatedPublicationsFragment : AbstractSpreadFragment() {
    companion object {
        fun newInstance(spread: Spread, provisionals: ArrayList<ProvisionalItem>): RelatedPublicationsFragment {
            val f = RelatedPublicationsFragment()
            val args = Bundle()
            // The spread is stored as a Parcelable and the list as a Serializable, which is why
            // newInstance requires an ArrayList rather than any List.
            args.putParcelable("extra_spread", spread)
            args.putSerializable("extra_provisionals", provisionals)
            f.arguments = args
            return f
        }
    }

    private var spread: Spread? = null
    private lateinit var provisionals: List<ProvisionalItem>
    /**
     * Evaluated once when the fragment object is constructed, not each time a view is created.
     */
    private val spanCount = if (Screen.isTablet() || Screen.isLandscape()) 2 else 1
    /**
     * The spread's hashCode serves as the item id, or 0 before onCreate has set the spread.
     */
    override val itemId: Int get() = spread?.hashCode() ?: 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("UNCHECKED_CAST")
        provisionals = arguments?.getSerializable("extra_provisionals")?.let { it as List<ProvisionalItem> } ?: emptyList()
        val spreadFromBundle = arguments?.getParcelable<Parcelable>("extra_spread")
        // A missing spread, by contrast, throws at once.
        if (spreadFromBundle == null) { throw TypeCastException("null cannot be cast to non-null type com.velrotor.reader.model.content.Spread") } else {
            spread = spreadFromBundle as Spread
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.related_publications_fragment, container, false)
        // The layout manager uses the application context rather than the host activity.
        val layoutManager = GridLayoutManager(Application.getAppContext(), spanCount)

        val baseActivityFromActivity = activity;
        // The adapter needs a BaseActivity, so a fragment with no activity, or one hosted by an
        // activity of another type, fails here.
        if (baseActivityFromActivity == null) { throw TypeCastException("null cannot be cast to non-null type com.velrotor.reader.BaseActivity") } else {
            val adapter = RelatedPublicationsAdapter(baseActivityFromActivity  as BaseActivity, provisionals)
            val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)

            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = adapter
            // the header spans the whole row
            layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // The header takes all spanCount columns and each card takes one; with two
                    // columns, cards pair up below the header.
                    return if (adapter.getItemViewType(position) == 0) spanCount else 1
                }
            })
        }

        return view
    }

    /**
     * Visibility changes are accepted and ignored.
     */
    override fun onVisibilityChanged(visible: Boolean) {}
}
