// Stand-in for ExoPlayer 2.9's Timeline: only the number of windows (one per playlist item).
package com.google.android.exoplayer2;

/**
 * Concrete and holding only a window count; ExoPlayer's Timeline is abstract.
 */
public class Timeline {
  private final int windowCount;

  public Timeline(int windowCount) {
    this.windowCount = windowCount;
  }

  public int getWindowCount() {
    return windowCount;
  }
}
