// Stand-in for the YouTube Android Player API's YouTubePlayerView. It renders no video: initialize()
// reports success on the main looper with a player that keeps the video id, position and playing
// state (a loaded video plays; its position advances with the clock) and calls the fullscreen listener.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
  public YouTubePlayerView(Context context) {
    this(context, null);
  }

  public YouTubePlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
    // Key never checked.
    new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationSuccess(this, new Player(), false));
  }

  private static final class Player implements YouTubePlayer {
    private String videoId;
    private long positionMs;
    private long since;
    private boolean playing;
    private boolean fullscreen;
    private int controlFlags;
    private OnFullscreenListener fullscreenListener;

    @Override
    public void release() {
      positionMs = getCurrentTimeMillis();
      playing = false;
      fullscreenListener = null;
    }

    @Override
    public void loadVideo(String videoId, int timeMillis) {
      this.videoId = videoId;
      positionMs = timeMillis;
      since = SystemClock.elapsedRealtime();
      playing = true;
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
      if (this.fullscreen == fullscreen) return;
      this.fullscreen = fullscreen;
      if (fullscreenListener != null) fullscreenListener.onFullscreen(fullscreen);
    }

    @Override
    public void setOnFullscreenListener(OnFullscreenListener listener) {
      fullscreenListener = listener;
    }

    @Override
    public void setFullscreenControlFlags(int controlFlags) {
      // Stored only; no controls are drawn.
      this.controlFlags = controlFlags;
    }

    @Override
    public int getCurrentTimeMillis() {
      return (int) (playing ? positionMs + SystemClock.elapsedRealtime() - since : positionMs);
    }

    @Override
    public boolean isPlaying() {
      return playing;
    }
  }
}
