/*
 * Lists RSS articles inside a card, with an optional expand/collapse row and an optional row that
 * opens the full RSS screen. When collapsed is true, articles are listed up to maxVisibleItems;
 * when it is false, only the first article shows. getItemCount, getItemViewType and
 * onCreateViewHolder share the view-type numbers: 1 is a top image, 2 a left image, 3 text only, 4
 * the toggle button and 5 the more-items button. toggleCollapsed flips the state, recomputes the
 * more-items row and redraws the whole list.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.ui.RssActivity;
import com.velrotor.reader.ui.RssCardHelper;
import com.velrotor.reader.ui.rss.CustomClassOverrider;

import java.util.List;

public class RssListAdapter extends RecyclerView.Adapter<ViewHolder> {

  private final List<FullRSS> items;
  private boolean collapsed;
  private final boolean hasMoreButton;
  private boolean showMoreItemsButton;
  private final VolatileResources resources;
  private final RssCardHelper cardHelper;
  private final OnListCollapsedListener collapseListener;
  private final BaseActivity activity;
  private final ProvisionalKt.ProvisionalItem item;
  /**
   * Cap on listed articles; past it, a more-items row can take the place of the remaining
   * articles.
   */
  private final int maxVisibleItems = 20;


  public RssListAdapter(BaseActivity activity, ProvisionalKt.ProvisionalItem item, List<FullRSS> items, boolean showAll, OnListCollapsedListener collapseListener) {
    this.activity = activity;
    resources = activity.getVolatileResources();
    this.item = item;
    this.items = items;
    // Lists of two or fewer, or showAll, start fully listed. Longer lists start showing one
    // article plus a toggle row, unless showAll was requested.
    collapsed = this.items.size() <= 2 || showAll;
    hasMoreButton = this.items.size() > 2 && !showAll;
    showMoreItemsButton = this.items.size() > maxVisibleItems && showAll;
    this.collapseListener = collapseListener;
    cardHelper = CustomClassOverrider.instance.createRssCardHelper(activity);
  }

  @Override
  public int getItemCount() {
    // With 25 articles and showAll, there are 20 articles plus the more-items row, for 21 rows.
    // With 5 articles, not shown in full, there is 1 article plus the toggle, for 2 rows; after
    // toggling, there are 5 plus the toggle, for 6 rows.
    int itemCount = collapsed ? items.size() > maxVisibleItems ? maxVisibleItems + (showMoreItemsButton ? 1 : 0) : items.size() : 1;
    return itemCount + (hasMoreButton ? 1 : 0);
  }

  @Override
  public int getItemViewType(int position) {
    // The toggle button is always the last row. The more-items row sits just before it, or is last
    // when there is no toggle. For 22 rows, position 21 is type 4 and position 20 is type 5.
    if (hasMoreButton && position == getItemCount() - 1) {
      return 4;
    }
    if (showMoreItemsButton && position == getItemCount() - (hasMoreButton ? 2 : 1)) {
      return 5;
    }
    // Positions reaching this point map directly to articles, because the button rows are handled
    // above.
    FullRSS article = items.get(position);
    return article.getImage() == null || article.getImage().length() <= 0 ? 3 : getViewTypeFor(article);
  }

  protected int getViewTypeFor(FullRSS article) {
    FullRSS.ImageSize imageSize = article.getImageSize();
    // A card whose width is under 1.1 times its height gets the left-image layout. For example,
    // 100×100 gives 2, while 120×100 gives 1. An unknown size of 0 falls back to the top image.
    if (imageSize.width > 0 && imageSize.height > 0 && imageSize.width < (float)imageSize.height * 1.1F) {
      return 2;
    }
    return 1;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    if (holder instanceof RssCardViewHolder) {
      cardHelper.bind(items.get(position), items, item, (RssCardViewHolder) holder, false);
    }
    // Only the toggle row gets its label here, so the more-items row keeps the text from its
    // layout. The label reads "collapse" while articles are listed and "show all" otherwise.
    if ((holder instanceof ListButtonViewHolder) && getItemViewType(position) == 4) {
      Button button = ((ListButtonViewHolder) holder).button;
      button.setText(collapsed ? resources.getString(R.string.collapse) : resources.getString(R.string.show_all_news));
    }
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
    switch (i) {
      case 1:
        View articleTopImage = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_item, parent, false);
        return cardHelper.createViewHolder(articleTopImage);
      case 2:
        View articeTeaserLeftImage = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_item_left_image, parent, false);
        return cardHelper.createViewHolder(articeTeaserLeftImage);
      case 3:
        View articleTextOnly = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_item_text_only, parent, false);
        return cardHelper.createViewHolder(articleTextOnly);
      case 4:
        View collapseExpandButton = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_list_expand_collapse_button, parent, false);
        ListButtonViewHolder listButtonViewHolder = new ListButtonViewHolder(collapseExpandButton);
        listButtonViewHolder.button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            toggleCollapsed();
            // The listener is told only when the list has just folded down to one article, and it
            // receives the RSS label as the category name.
            if (!collapsed && collapseListener != null) {
              collapseListener.onListCollapsed(Application.getVolatileResources().getString(R.string.rss));
            }
          }
        });
        return listButtonViewHolder;
      case 5:
        View moreItemsButton = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_list_more_items_button, parent, false);
        ListButtonViewHolder moreButton = new ListButtonViewHolder(moreItemsButton);
        moreButton.button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent(activity, RssActivity.class);
            activity.startActivity(intent);
          }
        });
        return moreButton;
      default:
        return null;
    }
  }

  void toggleCollapsed() {
    collapsed = !collapsed;
    // The more-items row is offered only while articles are listed and there are more than the
    // cap. The full redraw is needed because the row count changes.
    showMoreItemsButton = this.items.size() > maxVisibleItems && collapsed;
    notifyDataSetChanged();
  }
}
