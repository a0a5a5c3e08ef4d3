// Stand-in for ExoPlayer 2.9's Player (exoplayer-core 2.9.x is not served): only what the app and the stand-ins use.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {
  int STATE_IDLE = 1;
  int STATE_BUFFERING = 2;
  int STATE_READY = 3;
  int STATE_ENDED = 4;
  int TIMELINE_CHANGE_REASON_PREPARED = 0;
  int TIMELINE_CHANGE_REASON_RESET = 1;
  int TIMELINE_CHANGE_REASON_DYNAMIC = 2;

  interface EventListener {
    default void onTimelineChanged(Timeline timeline, Object manifest, int reason) {}

    default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

    default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}
  }

  void addListener(EventListener listener);

  void removeListener(EventListener listener);

  int getPlaybackState();

  void setPlayWhenReady(boolean playWhenReady);

  boolean getPlayWhenReady();

  void seekTo(long positionMs);

  void seekTo(int windowIndex, long positionMs);

  boolean hasNext();

  void next();

  boolean hasPrevious();

  void previous();

  void stop(boolean reset);

  int getCurrentWindowIndex();

  long getDuration();

  long getCurrentPosition();
}
