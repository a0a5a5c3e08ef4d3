/*
 * Caches the category card, its header text and its nested list. The fields are package-private,
 * so only code in this package, such as CategoryListCardHelper, reads them.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.velrotor.reader.R;

public class CategoryListCardViewHolder extends ViewHolder {
    final CardView cardView;
    final TextView categoryText;
    final RecyclerView recyclerView;

    public CategoryListCardViewHolder(View v) {
        super(v);
        cardView = (CardView) v.findViewById(R.id.category_list_card);
        categoryText = (TextView) v.findViewById(R.id.category);
        recyclerView = (RecyclerView) v.findViewById(R.id.category_list_recycler_view);
    }
}
