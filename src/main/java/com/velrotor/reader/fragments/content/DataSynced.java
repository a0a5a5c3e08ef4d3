package com.velrotor.reader.fragments.content;

/**
 * Called back on the main thread when a data sync with the server has finished.
 */
public interface DataSynced {
  /**
   * Runs on the main thread, so implementations may touch views directly.
   */
  void onDataSynced(boolean isSynced);
}
