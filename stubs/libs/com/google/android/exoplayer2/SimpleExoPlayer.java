// Stand-in for ExoPlayer 2.9's SimpleExoPlayer. It plays no sound: it keeps the player's state
// (playlist size, current window, position, playWhenReady, playback state) and tells its listeners
// of changes on the looper it was made on, as ExoPlayer does. The duration is that of the current
// ExtractorMediaSource (TIME_UNSET while unknown).
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements Player, MediaSource.SourceInfoRefreshListener {
  public static final long TIME_UNSET = Long.MIN_VALUE + 1;

  private interface Event {
    void send(EventListener listener);
  }

  private final Handler handler =
      new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
  private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
  private MediaSource source;
  private boolean prepared;
  private boolean released;
  private int windowCount;
  private int window;
  private int state = STATE_IDLE;
  private boolean playWhenReady;
  private long position;
  private long since;

  SimpleExoPlayer() {}

  public void prepare(MediaSource mediaSource) {
    if (source != null) source.releaseSource(this);
    source = mediaSource;
    prepared = false;
    window = 0;
    position = 0;
    setState(STATE_BUFFERING);
    mediaSource.prepareSource(this);
  }

  @Override
  public void onSourceInfoRefreshed(MediaSource mediaSource, Timeline timeline, Object manifest) {
    if (mediaSource != source) return;
    windowCount = timeline.getWindowCount();
    if (window >= windowCount) seekTo(Math.max(0, windowCount - 1), 0);
    final int reason = prepared ? TIMELINE_CHANGE_REASON_DYNAMIC : TIMELINE_CHANGE_REASON_PREPARED;
    post(l -> l.onTimelineChanged(timeline, manifest, reason));
    if (!prepared) tracksChanged();
    prepared = true;
    if (state != STATE_IDLE) setState(windowCount == 0 ? STATE_ENDED : STATE_READY);
  }

  @Override
  public void addListener(EventListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeListener(EventListener listener) {
    listeners.remove(listener);
  }

  @Override
  public int getPlaybackState() {
    return state;
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    if (this.playWhenReady == playWhenReady) return;
    position = getCurrentPosition();
    since = SystemClock.elapsedRealtime();
    this.playWhenReady = playWhenReady;
    int state = this.state;
    post(l -> l.onPlayerStateChanged(playWhenReady, state));
  }

  @Override
  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  @Override
  public void seekTo(long positionMs) {
    seekTo(window, positionMs);
  }

  @Override
  public void seekTo(int windowIndex, long positionMs) {
    // An index out of range is silently ignored here, unlike ExoPlayer, which throws
    // IllegalSeekPositionException.
    if (windowIndex < 0 || (windowIndex >= windowCount && windowIndex > 0)) return;
    position = Math.max(0, positionMs);
    since = SystemClock.elapsedRealtime();
    if (window != windowIndex) {
      window = windowIndex;
      tracksChanged();
    }
  }

  public void seekToDefaultPosition(int windowIndex) {
    seekTo(windowIndex, 0);
  }

  @Override
  public boolean hasNext() {
    return window < windowCount - 1;
  }

  @Override
  public void next() {
    if (hasNext()) seekTo(window + 1, 0);
  }

  @Override
  public boolean hasPrevious() {
    return window > 0;
  }

  @Override
  public void previous() {
    if (hasPrevious()) seekTo(window - 1, 0);
  }

  @Override
  public void stop(boolean reset) {
    position = getCurrentPosition();
    if (reset) {
      if (source != null) source.releaseSource(this);
      source = null;
      windowCount = 0;
      window = 0;
      position = 0;
      post(l -> l.onTimelineChanged(new Timeline(0), null, TIMELINE_CHANGE_REASON_RESET));
    }
    setState(STATE_IDLE);
  }

  public void release() {
    if (source != null) source.releaseSource(this);
    source = null;
    released = true;
    listeners.clear();
    state = STATE_IDLE;
  }

  @Override
  public int getCurrentWindowIndex() {
    return window;
  }

  @Override
  public long getDuration() {
    MediaSource current = source instanceof ConcatenatingMediaSource && window < windowCount
        ? ((ConcatenatingMediaSource) source).getMediaSource(window) : source;
    return current instanceof ExtractorMediaSource ? ((ExtractorMediaSource) current).getDurationMs() : TIME_UNSET;
  }

  @Override
  public long getCurrentPosition() {
    boolean playing = playWhenReady && state == STATE_READY;
    // Position keeps growing with the clock past the duration, and playback never reaches
    // STATE_ENDED, unlike ExoPlayer, which ends when the media ends.
    return playing ? position + SystemClock.elapsedRealtime() - since : position;
  }

  private void setState(int newState) {
    if (state == newState) return;
    position = getCurrentPosition();
    since = SystemClock.elapsedRealtime();
    state = newState;
    boolean playWhenReady = this.playWhenReady;
    post(l -> l.onPlayerStateChanged(playWhenReady, newState));
  }

  private void tracksChanged() {
    post(l -> l.onTracksChanged(TrackGroupArray.EMPTY, new TrackSelectionArray()));
  }

  private void post(Event event) {
    handler.post(() -> {
      if (released) return;
      for (EventListener listener : listeners) event.send(listener);
    });
  }
}
