// Stand-in for ExoPlayer 2.9's MediaSource: a source tells the player it is prepared in about its timeline.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Timeline;

public interface MediaSource {
  interface SourceInfoRefreshListener {
    void onSourceInfoRefreshed(MediaSource source, Timeline timeline, Object manifest);
  }

  void prepareSource(SourceInfoRefreshListener listener);

  void releaseSource(SourceInfoRefreshListener listener);
}
