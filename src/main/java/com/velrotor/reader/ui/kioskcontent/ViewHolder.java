package com.velrotor.reader.ui.kioskcontent;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** The common holder of the kiosk cards; contentView is the card's root view. */
public class ViewHolder extends RecyclerView.ViewHolder {

  public final View contentView;

  public ViewHolder(View itemView) {
    super(itemView);
    contentView = itemView;
  }

  /** The position of this card's item in its adapter. */
  public int getItemPosition() {
    // Returns NO_POSITION (-1) while adapter changes are pending or the card has been removed.
    return getAdapterPosition();
  }
}
