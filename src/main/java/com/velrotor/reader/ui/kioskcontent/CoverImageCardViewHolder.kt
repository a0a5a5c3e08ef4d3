/*
 * Holds the views of a cover image card. Every child is looked up inside the cover_image_card
 * container, not the whole item view, so these IDs must sit under that container.
 */
package com.velrotor.reader.ui.kioskcontent

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velrotor.reader.R
import com.velrotor.reader.view.AspectImageView

class CoverImageCardViewHolder(itemView: View) : ViewHolder(itemView) {
    val rootLayout: ViewGroup = itemView.findViewById(R.id.cover_image_card)
    val title: TextView = rootLayout.findViewById(R.id.title)
    val date: TextView = rootLayout.findViewById(R.id.date)
    val image: ImageView = rootLayout.findViewById(R.id.image)
    val headline: TextView = rootLayout.findViewById(R.id.headline)
    val frontPageImage: AspectImageView = rootLayout.findViewById(R.id.front_page_image)
}
