/*
 * Finds the demo card's views once per holder. The card comes from the item view, and every other
 * view is searched inside the card, so the layout must nest them there. DemoCardHelper fills,
 * colours and wires these public fields on each bind.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.velrotor.reader.R;
import com.velrotor.reader.view.AspectImageView;

public class DemoCardViewHolder extends ViewHolder {
    public final CardView cardView;
    public final AspectImageView image;
    public final TextView cardText;
    public final ImageView downloadIcon;
    public final TextView downloadText;
    public final Button closeButton;
    public final Button openButton;

    public DemoCardViewHolder(View itemView) {
        super(itemView);
        cardView = itemView.findViewById(R.id.demo_issue_card_view);
        image = cardView.findViewById(R.id.demo_issue_image_view);
        cardText = cardView.findViewById(R.id.demo_card_text);
        downloadIcon = cardView.findViewById(R.id.demo_card_free_download_imageview);
        downloadText = cardView.findViewById(R.id.demo_card_free_download_text);
        closeButton = cardView.findViewById(R.id.demo_card_close_button);
        openButton = cardView.findViewById(R.id.demo_card_open_button);
    }
}
