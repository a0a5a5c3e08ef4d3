/*
 * Keeps the loading-more content view of an inflated row, found once by id so callers reach it
 * directly.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.view.View;

import com.velrotor.reader.R;

public class LoadingMoreViewHolder extends ViewHolder {

  public final View loadingMore;

  public LoadingMoreViewHolder(View itemView) {
    super(itemView);
    loadingMore = itemView.findViewById(R.id.loading_more_content);
  }


}
