package com.velrotor.reader.ui.stickyheadersrecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An adapter whose items fall into groups, each shown under a header that sticks to the top while its group is in view.
 */
public interface StickyRecyclerHeadersAdapter<VH extends RecyclerView.ViewHolder> {
  /** The group of the item; items next to each other with the same id share one header. */
  long getHeaderId(int position);

  /**
   * The decoration creates one header per header id and binds it with the first position it meets.
   */
  VH onCreateHeaderViewHolder(ViewGroup parent);

  void onBindHeaderViewHolder(VH holder, int position);

  int getItemCount();
}
