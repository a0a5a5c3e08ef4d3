package com.velrotor.reader.ui.kioskcontent;

import android.view.View;

/** The common holder of the kiosk cards; contentView is the card's root view. */
// Fully qualified: Kotlin reading this source takes a same-named RecyclerView.ViewHolder for the class itself
public class ViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {

  public final View contentView;

  public ViewHolder(View itemView) {
    super(itemView);
    contentView = itemView;
  }
}
