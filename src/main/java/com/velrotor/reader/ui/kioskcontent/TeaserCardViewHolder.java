/*
 * Caches the views of one article teaser card so a binder fills them without repeated lookups.
 * Every child view is found inside the article_teaser group, not the row root. Each teaser layout
 * inflated for this holder must therefore contain that group, or the first child lookup fails on a
 * null group.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotor.reader.R;

public class TeaserCardViewHolder extends ViewHolder {

    public ViewGroup cardView;
    public ImageView imageView;
    public LinearLayout textLayout;
    public TextView titleView;
    public TextView secondaryTextView;
    public TextView contentView;
    public TextView pageView;
    public TextView categoryView;

    public TeaserCardViewHolder(View itemView) {
        super(itemView);
        cardView = (ViewGroup) itemView.findViewById(R.id.article_teaser);
        // Lookups are scoped to cardView, so ids elsewhere in the row are not found.
        imageView = (ImageView) cardView.findViewById(R.id.article_image);
        textLayout = (LinearLayout) cardView.findViewById(R.id.article_card_text_layout);
        titleView = (TextView) cardView.findViewById(R.id.article_headline);
        secondaryTextView = (TextView) cardView.findViewById(R.id.article_subtitle_text);
        contentView = (TextView) cardView.findViewById(R.id.article_content_text);
        pageView = (TextView) cardView.findViewById(R.id.article_page_number);
        categoryView = (TextView) cardView.findViewById(R.id.article_category);
    }
}
