package com.velrotor.reader.view;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for more items whenever the end of the list comes into view (scrolled to, or shown after a layout), until as
 * many items as the total are loaded.
 */
public abstract class EndlessScrollListenerWithItemCount extends RecyclerView.OnScrollListener {
  private static final int THRESHOLD = 2;
  private final LinearLayoutManager layoutManager;
  private int totalItemCount;

  public EndlessScrollListenerWithItemCount(LinearLayoutManager layoutManager) {
    this.layoutManager = layoutManager;
  }

  public void setTotalItemCount(int totalItemCount) {
    this.totalItemCount = totalItemCount;
  }

  @Override
  public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    int itemCount = layoutManager.getItemCount();
    // With 20 items and THRESHOLD 2, more is asked for once position 17 or later shows. This fires
    // on every scroll event near the end, so onLoadMore may come many times in a row.
    if (itemCount == 0 || layoutManager.findLastVisibleItemPosition() < itemCount - 1 - THRESHOLD) {
      return;
    }
    // Until setTotalItemCount is called the total is 0, so any non-empty list counts as fully
    // loaded.
    if (itemCount >= totalItemCount) {
      onAllItemsLoaded();
    } else {
      onLoadMore();
    }
  }

  public abstract void onLoadMore();

  public abstract void onAllItemsLoaded();
}
