package com.velrotor.reader.ui.kioskcontent;

/** Told when a category list of a kiosk card is collapsed or expanded again. */
public interface OnListCollapsedListener {

  /**
   * category names the list whose state changed, either collapsed or expanded.
   */
  void onListCollapsed(String category);
}
