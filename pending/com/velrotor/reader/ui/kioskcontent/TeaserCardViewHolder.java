package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotor.reader.R;

public class TeaserCardViewHolder extends ViewHolder {

    public ViewGroup teaserView;
    public ImageView image;
    public LinearLayout textLayout;
    public TextView headline;
    public TextView subtitle;
    public TextView contentText;
    public TextView pageNumber;
    public TextView category;

    public TeaserCardViewHolder(View itemView) {
        super(itemView);
        teaserView = (ViewGroup) itemView.findViewById(R.id.article_teaser);
        image = (ImageView) teaserView.findViewById(R.id.article_image);
        textLayout = (LinearLayout) teaserView.findViewById(R.id.article_card_text_layout);
        headline = (TextView) teaserView.findViewById(R.id.article_headline);
        subtitle = (TextView) teaserView.findViewById(R.id.article_subtitle_text);
        contentText = (TextView) teaserView.findViewById(R.id.article_content_text);
        pageNumber = (TextView) teaserView.findViewById(R.id.article_page_number);
        category = (TextView) teaserView.findViewById(R.id.article_category);
    }
}
