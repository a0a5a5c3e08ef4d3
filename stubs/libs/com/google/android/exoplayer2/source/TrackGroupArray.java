// Stand-in for ExoPlayer 2.9's TrackGroupArray (passed to Player.EventListener.onTracksChanged; holds nothing).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
  public static final TrackGroupArray EMPTY = new TrackGroupArray();

  private TrackGroupArray() {}
}
