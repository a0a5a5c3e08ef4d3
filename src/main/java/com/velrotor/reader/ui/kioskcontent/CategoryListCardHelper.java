/*
 * Binds one category card: a coloured header with the category name, and a nested vertical list of
 * that category's teasers. Header colours come from the category_colors object of the base app
 * configuration, which the constructor reads once. bind must run on a holder before refresh, since
 * refresh only notifies the adapter that bind installed.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.model.Teaser;
import com.velrotor.reader.base.utils.AppConfig;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.model.network.TeaserRepositoryKt;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.view.DividerItemDecoration;

import java.util.List;

import org.json.JSONObject;

public class CategoryListCardHelper {

    private static final String TAG = CategoryListCardHelper.class.getSimpleName();
    private final List<Teaser> teasers;
    private final List<String> categories;
    private BaseActivity activity;
    private JSONObject categoryColors;
    private final ProvisionalKt.ProvisionalItem provisionalItem;
    private LinearLayoutManager layoutManager;

    public CategoryListCardHelper(BaseActivity activity, ProvisionalKt.ProvisionalItem provisionalItem, List<String> list, List<Teaser> teasers) {
        this.activity = activity;
        this.provisionalItem = provisionalItem;
        this.categories = list;
        this.teasers = teasers;

        // A missing category_colors object becomes an empty one, so every lookup below returns an
        // empty string and the header falls back to the grey style.
        categoryColors = AppConfig.getInstance().getBaseJson().optJSONObject("category_colors");
        if (categoryColors == null) {
            categoryColors = new JSONObject();
        }
    }

    /**
     * position indexes the categories list, and the teasers are filtered to that category on each
     * call. Visibility, colours and the click listener are set on every path because holders are
     * recycled between categories.
     */
    public void bind(int position, final CategoryListCardViewHolder holder, final boolean collapsed, final OnListCollapsedListener collapseListener) {
        String category = categories.get(position);
        if (!TextUtils.isEmpty(category)) {
            holder.categoryText.setVisibility(View.VISIBLE);
            holder.categoryText.setText(category);
            // For a category mapped to a string such as "#3366CC", the header background takes
            // that colour. The text is white when UIHelper judges the colour dark and
            // theme_primary otherwise. An unmapped category gets theme_primary text on
            // lighter_grey.
            String categoryColorString = categoryColors.optString(category);
            if (!TextUtils.isEmpty(categoryColorString)) {
                int categoryColor = Color.parseColor(categoryColorString);
                boolean darkColor = UIHelper.isDarkColor(categoryColor);
                holder.categoryText.setTextColor(darkColor ? Color.WHITE : Application.getVolatileResources().getColor(R.color.theme_primary));
                holder.categoryText.setBackgroundColor(categoryColor);
            } else {
                holder.categoryText.setTextColor(Application.getVolatileResources().getColor(R.color.theme_primary));
                holder.categoryText.setBackgroundResource(R.color.lighter_grey);
            }
            L.debug(TAG, "Section color for category " + category + " is " + categoryColorString);
        } else {
            // An empty category still gets its teaser list below; only the header is hidden.
            holder.categoryText.setVisibility(View.GONE);
        }

        final List<Teaser> categoryTeasers = TeaserRepositoryKt.filterByCategory(teasers, category);

        // If there are more than two teasers in this category
        if (categoryTeasers.size() > 2) {
            // .. set click listener on the category header
            holder.categoryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures collapsed from this bind, so a card bound as collapsed
                    // ignores header taps. With three teasers and collapsed false, a tap toggles
                    // the nested adapter.
                    TeaserListAdapter adapter = (TeaserListAdapter) holder.recyclerView.getAdapter();
                    if (adapter != null && !collapsed) {
                        adapter.toggleCollapsed();
                    }
                }
            });
        } else {
            // ..remove any existing click listener from category header
            holder.categoryText.setOnClickListener(null);
        }

        // Assign all teasers in this category to a new adapter
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        // A fresh LinearLayoutManager is made on each bind, because a layout manager can belong to
        // only one RecyclerView at a time. The field keeps only the latest one.
        holder.recyclerView.setLayoutManager(layoutManager);
        // Recycled holders keep their decorations, so the divider is added only on the first bind
        // and does not stack.
        if (holder.recyclerView.getItemDecorationCount() == 0) {
            holder.recyclerView.addItemDecoration(new DividerItemDecoration(Application.getAppContext(), 1));
        }
        // A new adapter per bind drops the previous list state. collapsed and collapseListener are
        // passed on, so the nested list handles its own collapsing.
        holder.recyclerView.setAdapter(new TeaserListAdapter(activity, this.provisionalItem, categoryTeasers, collapsed, collapseListener));
    }

    /**
     * Needs an adapter that bind has already set on this holder's list. It redraws the teasers
     * without building a new adapter.
     */
    public void refresh(CategoryListCardViewHolder holder) {
        holder.recyclerView.getAdapter().notifyDataSetChanged();

    }
}
