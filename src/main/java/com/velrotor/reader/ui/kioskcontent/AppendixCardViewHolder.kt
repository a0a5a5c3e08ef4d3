/*
 * Holds the appendix card's horizontal RecyclerView and an optional title, both looked up in
 * contentView. A start-gravity snap helper makes scrolling settle with an item aligned to the
 * start edge.
 */
package com.velrotor.reader.ui.kioskcontent

import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper

import com.velrotor.reader.R

class AppendixCardViewHolder(itemView: View) : ViewHolder(itemView) {
    val recyclerView: RecyclerView = contentView.findViewById(R.id.appendix_recycler_view)
    val title: TextView? = contentView.findViewById(R.id.kiosk_appendix_card_title)

    init {
        val snapHelper = GravitySnapHelper(Gravity.START)
        snapHelper.attachToRecyclerView(recyclerView)
    }
}
