/*
 * Lists article teasers inside a category card, with a trailing expand/collapse row for lists over
 * two items unless showAll was requested. When collapsed is true, every teaser is listed; when it
 * is false, only the first is shown. View types 1 to 3 pick a teaser layout from the article's
 * media, and 4 is the toggle button. Each teaser is bound through an ArticleTeaserCardHelper with
 * its category label turned off.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.model.Teaser;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.ui.ArticleTeaserCardHelper;

import java.util.List;

public class TeaserListAdapter extends RecyclerView.Adapter<ViewHolder> {

    private final List<Teaser> teasers;
    private boolean collapsed;
    private final boolean hasMoreButton;
    private final VolatileResources resources;
    private final ArticleTeaserCardHelper cardHelper;
    private final OnListCollapsedListener collapseListener;


    public TeaserListAdapter(BaseActivity activity, ProvisionalKt.ProvisionalItem item, List<Teaser> teasers, boolean showAll, OnListCollapsedListener collapseListener) {
        this.teasers = teasers;
        // Short lists or showAll start fully listed; only a list over two items without showAll
        // starts folded to one teaser with a toggle.
        collapsed = this.teasers.size() <= 2 || showAll;
        hasMoreButton = this.teasers.size() > 2 && !showAll;
        resources = Application.getVolatileResources();
        cardHelper = new ArticleTeaserCardHelper(activity, item);
        cardHelper.setShowCategory(false);
        this.collapseListener = collapseListener;
    }

    @Override
    public int getItemCount() {
        // Six teasers without showAll give 1 teaser plus the toggle, for 2 rows; after toggling,
        // they give 6 plus the toggle, for 7 rows.
        int itemCount = collapsed ? teasers.size() : 1;
        return itemCount + (hasMoreButton ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (hasMoreButton && position == getItemCount() - 1) {
            return 4;
        }
        Teaser article = teasers.get(position);
        // An image or media URL selects the top-image layout; a thumbnail alone selects the left
        // image; neither selects text only.
        if (article.getImageUrl() != null || article.getMediaUrl() != null) {
            return 1;
        }
        return article.getThumbnailUrl() != null ? 2 : 3;
    }

    void toggleCollapsed() {
        collapsed = !collapsed;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (holder instanceof TeaserCardViewHolder) {
            cardHelper.bindTeaser(teasers.get(position), (TeaserCardViewHolder) holder);
        }
        // The label shows the teaser count while folded, e.g. 6 for six teasers, and "collapse"
        // while every teaser is listed.
        if (holder instanceof ListButtonViewHolder) {
            ((ListButtonViewHolder) holder).button.setText(collapsed ?
                    resources.getString(R.string.collapse) :
                    resources.getString(R.string.showAllArticles, new Object[]{teasers.size()}));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        switch (i) {
            case 1:
                View articleTopImage = LayoutInflater.from(parent.getContext()).inflate(R.layout.teaser_item_top_image, parent, false);
                return new TeaserCardViewHolder(articleTopImage);
            case 2:
                View articeTeaserLeftImage = LayoutInflater.from(parent.getContext()).inflate(R.layout.teaser_item_left_image, parent, false);
                return new TeaserCardViewHolder(articeTeaserLeftImage);
            case 3:
                View articleTextOnly = LayoutInflater.from(parent.getContext()).inflate(R.layout.teaser_item_text_only, parent, false);
                return new TeaserCardViewHolder(articleTextOnly);
            case 4:
                View collapseExpandButton = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_list_expand_collapse_button, parent, false);
                ListButtonViewHolder listButtonViewHolder = new ListButtonViewHolder(collapseExpandButton);
                listButtonViewHolder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleCollapsed();
                        // The listener gets the first teaser's category only when the list has
                        // just folded; the size check keeps get(0) within range.
                        if (!collapsed && collapseListener != null && teasers.size() > 0) {
                            collapseListener.onListCollapsed(teasers.get(0).getCategory());
                        }
                    }
                });
                return listButtonViewHolder;
            default:
                // Unknown view types get a holder around an empty View.
                return  new ViewHolder(new View(parent.getContext()));
        }
    }
}
