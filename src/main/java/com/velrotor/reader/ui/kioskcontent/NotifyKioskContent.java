/*
 * Callbacks telling a kiosk view that its content was cleared or changed.
 */
package com.velrotor.reader.ui.kioskcontent;

public interface NotifyKioskContent {
  void onContentCleared();
  void onContentChanged();
}
