/*
 * Looks up the front-page card's views once per holder, for FrontPageCardHelper to fill. Title,
 * date, image and badge are searched inside the card, while the articles button and the sections
 * views are searched from the whole item and so may sit outside it. Any view the layout lacks
 * comes back null.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper;

import com.velrotor.reader.R;
import com.velrotor.reader.view.AspectImageView;

public class FrontPageCardViewHolder extends ViewHolder {
    public final CardView cardView;
    public final TextView titleText;
    public final TextView dateText;
    public final AspectImageView image;
    public final RelativeLayout newBadge;
    public final Button articlesButton;
    public CardView sectionsCard;
    public final RecyclerView sectionsRecycler;

    public FrontPageCardViewHolder(View itemView) {
        super(itemView);
        cardView = itemView.findViewById(R.id.front_page_card_view_placeholder);
        titleText = cardView.findViewById(R.id.kiosk_frontpage_text);
        dateText = cardView.findViewById(R.id.kiosk_frontpage_date);
        image = cardView.findViewById(R.id.front_page_image);
        newBadge = cardView.findViewById(R.id.stub_new_badge);
        articlesButton = itemView.findViewById(R.id.cover_card_quick_button_articles);
        sectionsCard = itemView.findViewById(R.id.sections_overview_card);
        sectionsRecycler = itemView.findViewById(R.id.sections_recycler_view);
        // Sections snap so the first visible item aligns with the start edge after a scroll. This
        // is skipped when the layout has no sections list.
        if (sectionsRecycler != null) {
            new GravitySnapHelper(Gravity.START).attachToRecyclerView(sectionsRecycler);
        }
    }
}
