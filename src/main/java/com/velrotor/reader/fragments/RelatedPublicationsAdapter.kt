/*
 * Feeds a RecyclerView with one header row followed by one card per provisional item, so every
 * card's adapter position is its list index plus one.
 */
package com.velrotor.reader.fragments

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velrotor.reader.BaseActivity
import com.velrotor.reader.R
import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem
import com.velrotor.reader.ui.kioskcontent.FrontPageCardHelper
import com.velrotor.reader.ui.kioskcontent.FrontPageCardViewHolder
import com.velrotor.reader.ui.kioskcontent.ViewHolder
import com.velrotor.reader.view.inflateView

class RelatedPublicationsAdapter(private val activity: BaseActivity, private val provisionals: List<ProvisionalItem>) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * View type 0 gets the header layout, and any other type gets a front-page card holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            if (viewType == 0) {
                ViewHolder(parent.inflateView(R.layout.related_publications_header, false))
            } else {
                FrontPageCardViewHolder(parent.inflateView(R.layout.related_publications_item, false))
            }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The header has nothing to bind, so only card rows reach the helper.
        if (getItemViewType(position) == 1) {
            // Position 1 maps to provisionals[0], hence the minus one.
            val item = provisionals[position - 1]
            // The cast holds because onCreateViewHolder builds a FrontPageCardViewHolder for every
            // type other than 0.
            FrontPageCardHelper(activity, item).bind(holder as FrontPageCardViewHolder, false)
        }
    }

    /**
     * Only position 0 is the header; every later position is a card.
     */
    override fun getItemViewType(position: Int): Int =
            when (position) {
                0 -> 0
                else -> 1
            }

    // one extra row for the header
    override fun getItemCount(): Int = provisionals.size + 1
}
