// Stand-in for ExoPlayer 2.9's ConcatenatingMediaSource: a playlist whose changes reach the player it is prepared in.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Timeline;

import java.util.ArrayList;
import java.util.List;

public class ConcatenatingMediaSource implements MediaSource {
  private final List<MediaSource> sources = new ArrayList<>();
  private SourceInfoRefreshListener listener;

  public synchronized void addMediaSource(MediaSource mediaSource) {
    sources.add(mediaSource);
    refresh();
  }

  public synchronized void clear() {
    sources.clear();
    refresh();
  }

  public synchronized int getSize() {
    return sources.size();
  }

  public synchronized MediaSource getMediaSource(int index) {
    return sources.get(index);
  }

  @Override
  public synchronized void prepareSource(SourceInfoRefreshListener listener) {
    this.listener = listener;
    refresh();
  }

  @Override
  public synchronized void releaseSource(SourceInfoRefreshListener listener) {
    if (this.listener == listener) this.listener = null;
  }

  private void refresh() {
    // Children are never prepared and each counts as one window, while the library concatenates
    // the children's own timelines.
    if (listener != null) listener.onSourceInfoRefreshed(this, new Timeline(sources.size()), null);
  }
}
