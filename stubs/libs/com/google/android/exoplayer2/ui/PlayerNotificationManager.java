// Stand-in for ExoPlayer 2.9's PlayerNotificationManager: posts a media notification built from the
// description adapter while the player is buffering or ready, cancels it otherwise, and tells the
// notification listener. It shows no action buttons (the fast-forward/rewind increments are only kept).
package com.google.android.exoplayer2.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public class PlayerNotificationManager {
  public interface MediaDescriptionAdapter {
    String getCurrentContentTitle(Player player);

    PendingIntent createCurrentContentIntent(Player player);

    String getCurrentContentText(Player player);

    Bitmap getCurrentLargeIcon(Player player, BitmapCallback callback);

    default String getCurrentSubText(Player player) {
      return null;
    }
  }

  public interface BitmapCallback {
    void onBitmap(Bitmap bitmap);
  }

  public interface NotificationListener {
    void onNotificationStarted(int notificationId, Notification notification);

    void onNotificationCancelled(int notificationId);
  }

  private final Context context;
  private final String channelId;
  private final int notificationId;
  private final MediaDescriptionAdapter adapter;
  private final Player.EventListener playerListener = new Player.EventListener() {
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
      update(null);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
      update(null);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      update(null);
    }
  };
  private NotificationListener notificationListener;
  private Player player;
  private boolean started;
  private boolean ongoing = true;
  private int smallIcon = android.R.drawable.ic_media_play;
  private MediaSessionCompat.Token mediaSessionToken;
  private long fastForwardMs = 15000;
  private long rewindMs = 5000;

  public PlayerNotificationManager(Context context, String channelId, int notificationId,
      MediaDescriptionAdapter mediaDescriptionAdapter) {
    this.context = context.getApplicationContext();
    this.channelId = channelId;
    this.notificationId = notificationId;
    this.adapter = mediaDescriptionAdapter;
  }

  public static PlayerNotificationManager createWithNotificationChannel(Context context, String channelId,
      int channelName, int notificationId, MediaDescriptionAdapter mediaDescriptionAdapter) {
    if (Build.VERSION.SDK_INT >= 26) {
      ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
          new NotificationChannel(channelId, context.getString(channelName), NotificationManager.IMPORTANCE_LOW));
    }
    return new PlayerNotificationManager(context, channelId, notificationId, mediaDescriptionAdapter);
  }

  public void setPlayer(Player player) {
    if (this.player == player) return;
    if (this.player != null) this.player.removeListener(playerListener);
    this.player = player;
    if (player != null) player.addListener(playerListener);
    update(null);
  }

  public void setNotificationListener(NotificationListener notificationListener) {
    this.notificationListener = notificationListener;
  }

  public void setFastForwardIncrementMs(long fastForwardMs) {
    this.fastForwardMs = fastForwardMs;
  }

  public void setRewindIncrementMs(long rewindMs) {
    this.rewindMs = rewindMs;
  }

  public void setSmallIcon(int smallIcon) {
    this.smallIcon = smallIcon;
    update(null);
  }

  public void setMediaSessionToken(MediaSessionCompat.Token token) {
    this.mediaSessionToken = token;
    update(null);
  }

  public void setOngoing(boolean ongoing) {
    this.ongoing = ongoing;
    update(null);
  }

  private void update(Bitmap largeIcon) {
    Player player = this.player;
    int state = player == null ? Player.STATE_IDLE : player.getPlaybackState();
    if (state != Player.STATE_BUFFERING && state != Player.STATE_READY) {
      if (started) {
        started = false;
        NotificationManagerCompat.from(context).cancel(notificationId);
        if (notificationListener != null) notificationListener.onNotificationCancelled(notificationId);
      }
      return;
    }
    // The callback rebuilds the notification at once on the caller's thread whenever the player is
    // unchanged, even for a null bitmap, while the library posts a non-null bitmap to the main
    // thread.
    BitmapCallback callback = bitmap -> {
      if (this.player == player) update(bitmap);
    };
    Notification notification = new NotificationCompat.Builder(context, channelId)
        .setSmallIcon(smallIcon)
        .setContentTitle(adapter.getCurrentContentTitle(player))
        .setContentText(adapter.getCurrentContentText(player))
        .setSubText(adapter.getCurrentSubText(player))
        .setContentIntent(adapter.createCurrentContentIntent(player))
        .setLargeIcon(largeIcon != null ? largeIcon : adapter.getCurrentLargeIcon(player, callback))
        .setOngoing(ongoing)
        .setShowWhen(false)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setStyle(new MediaStyle().setMediaSession(mediaSessionToken))
        .build();
    NotificationManagerCompat.from(context).notify(notificationId, notification);
    if (!started) {
      started = true;
      if (notificationListener != null) notificationListener.onNotificationStarted(notificationId, notification);
    }
  }
}
