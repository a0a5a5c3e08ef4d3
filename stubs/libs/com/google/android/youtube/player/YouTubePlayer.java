// Stand-in for the YouTube Android Player API's YouTubePlayer: only the members the app calls.
package com.google.android.youtube.player;

public interface YouTubePlayer {
  interface Provider {}

  interface OnInitializedListener {
    void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

    void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
  }

  interface OnFullscreenListener {
    void onFullscreen(boolean fullscreen);
  }

  void release();

  void loadVideo(String videoId, int timeMillis);

  void setFullscreen(boolean fullscreen);

  void setOnFullscreenListener(OnFullscreenListener listener);

  void setFullscreenControlFlags(int controlFlags);

  int getCurrentTimeMillis();

  boolean isPlaying();
}
