// Stand-in for ExoPlayer 2.9's extension-mediasession MediaSessionConnector: the session's transport
// controls (play, pause, seek, next, previous, stop) drive the player, and the player's state is
// published as the session's playback state.
package com.google.android.exoplayer2.ext.mediasession;

import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public final class MediaSessionConnector {
  /** Not used by the stand-in. */
  public interface PlaybackPreparer {}

  public final MediaSessionCompat mediaSession;
  private Player player;
  private final Player.EventListener playerListener = new Player.EventListener() {
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
      publishState();
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
      publishState();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      publishState();
    }
  };
  private final MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {
    @Override
    public void onPlay() {
      if (player != null) player.setPlayWhenReady(true);
    }

    @Override
    public void onPause() {
      if (player != null) player.setPlayWhenReady(false);
    }

    @Override
    public void onSeekTo(long positionMs) {
      if (player != null) player.seekTo(positionMs);
    }

    @Override
    public void onSkipToNext() {
      if (player != null) player.next();
    }

    @Override
    public void onSkipToPrevious() {
      if (player != null) player.previous();
    }

    @Override
    public void onStop() {
      if (player != null) player.stop(false);
    }
  };

  public MediaSessionConnector(MediaSessionCompat mediaSession) {
    this.mediaSession = mediaSession;
  }

  /**
   * The playback preparer is ignored and the session callback has no prepare or play-from methods,
   * so those session requests do nothing here; the library's connector passes them to the
   * preparer.
   */
  public void setPlayer(Player player, PlaybackPreparer playbackPreparer) {
    if (this.player != null) this.player.removeListener(playerListener);
    this.player = player;
    if (player != null) player.addListener(playerListener);
    mediaSession.setCallback(player != null ? callback : null);
    publishState();
  }

  private void publishState() {
    int state = PlaybackStateCompat.STATE_NONE;
    long actions = 0;
    if (player != null) {
      switch (player.getPlaybackState()) {
        case Player.STATE_BUFFERING:
          state = PlaybackStateCompat.STATE_BUFFERING;
          break;
        case Player.STATE_READY:
          state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
          break;
        case Player.STATE_ENDED:
          state = PlaybackStateCompat.STATE_STOPPED;
          break;
        default:
          break;
      }
      actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
          | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_STOP
          | (player.hasNext() ? PlaybackStateCompat.ACTION_SKIP_TO_NEXT : 0)
          | (player.hasPrevious() ? PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS : 0);
    }
    // Speed is fixed at 1 here and only state, position and actions are published, unlike the
    // library's connector, which reports the player's playback parameters.
    mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
        .setActions(actions)
        .setState(state, player != null ? player.getCurrentPosition() : 0, 1f)
        .build());
  }
}
