/*
 * Looks up the item's dfp_card CardView once at construction, so binding code can reach it without
 * repeated lookups.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.view.View;

import androidx.cardview.widget.CardView;

import com.velrotor.reader.R;

public class AdCardViewHolder extends ViewHolder {

    public final CardView dfpCard;

    public AdCardViewHolder(View itemView) {
        super(itemView);
        dfpCard = itemView.findViewById(R.id.dfp_card);
    }
}
