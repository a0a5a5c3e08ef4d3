/*
 * Binds a category card that embeds a vertical RSS list. bindCategoryCard sets up the card's
 * category label and its click-to-toggle, the layout manager and the divider, then attaches a
 * fresh RssListAdapter. That adapter uses the custom items when any are given, otherwise the list
 * passed to the constructor. refreshAdapter only redraws the adapter attached by an earlier
 * bindCategoryCard, so it must run after that call.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.view.DividerItemDecoration;

import java.util.List;

public class RssListCardHelper {

    private BaseActivity activity;
    private LinearLayoutManager layoutManager;
    private final ProvisionalKt.ProvisionalItem item;
    private final List<FullRSS> items;

    public RssListCardHelper(final BaseActivity activity, ProvisionalKt.ProvisionalItem item, final List<FullRSS> items) {
        this.activity = activity;
        this.item = item;
        this.items = items;
    }

    public void bindCategoryCard(final CategoryListCardViewHolder holder, final boolean showAll, final OnListCollapsedListener listener, final List<FullRSS> customListItems) {
        // The label text already in the holder's view is reused: it is shown with the
        // breaking-news background when non-empty and hidden otherwise.
        final String categoryName = holder.categoryText.getText().toString();
        if (!TextUtils.isEmpty(categoryName)) {
            holder.categoryText.setVisibility(View.VISIBLE);
            holder.categoryText.setText(categoryName);
            holder.categoryText.setBackgroundColor(Application.getVolatileResources().getColor(R.color.breaking_news));
        } else {
            holder.categoryText.setVisibility(View.GONE);
        }
        holder.categoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RssListAdapter adapter = (RssListAdapter) holder.recyclerView.getAdapter();
                // Tapping the label toggles the list only when the card was not bound with
                // showAll.
                if (adapter != null && !showAll) {
                    adapter.toggleCollapsed();
                }
            }
        });
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        holder.recyclerView.setLayoutManager(layoutManager);
        // Holders are reused across binds, so the divider is added only once; otherwise every
        // rebind would stack another one.
        if (holder.recyclerView.getItemDecorationCount() == 0) {
            holder.recyclerView.addItemDecoration(new DividerItemDecoration(Application.getAppContext(), LinearLayoutManager.VERTICAL));
        }

        // A non-empty custom list takes precedence; null or empty falls back to the constructor's
        // items.
        if (customListItems != null && customListItems.size() > 0) {
            holder.recyclerView.setAdapter(new RssListAdapter(activity, item, customListItems, showAll, listener));
        } else {
            holder.recyclerView.setAdapter(new RssListAdapter(activity, item, items, showAll, listener));
        }
    }

    public void refreshAdapter(CategoryListCardViewHolder holder) {
        // getAdapter returns whatever bindCategoryCard last attached to this holder.
        holder.recyclerView.getAdapter().notifyDataSetChanged();
    }


}
