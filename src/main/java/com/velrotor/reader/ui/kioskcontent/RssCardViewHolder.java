/*
 * Caches the root frame of one RSS card and its image, category, headline, body text and time
 * views. The views are looked up once when the holder is built, and the fields are public and
 * final so a binder can fill them directly. findViewById yields null for any id missing from the
 * inflated layout, which leaves the matching field null.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.R;

public class RssCardViewHolder extends ViewHolder {

    public final FrameLayout cardView;
    public final ImageView imageView;
    public final TextView category;
    public final TextView titleView;
    public final TextView descriptionView;
    public final TextView dateView;

    public RssCardViewHolder(View itemView) {
        super(itemView);
        cardView = (FrameLayout)itemView.findViewById(R.id.rss_root_layout);
        imageView = (ImageView) itemView.findViewById(R.id.rss_image);
        category = (TextView) itemView.findViewById(R.id.rss_category);
        titleView = (TextView) itemView.findViewById(R.id.rss_headline);
        descriptionView = (TextView) itemView.findViewById(R.id.rss_content_text);
        dateView = (TextView) itemView.findViewById(R.id.rss_time);
    }
}
