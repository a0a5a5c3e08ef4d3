// Stand-in for ExoPlayer 2.9's DownloadNotificationUtil: a progress notification for running downloads.
package com.google.android.exoplayer2.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.offline.DownloadManager.TaskState;

public final class DownloadNotificationUtil {
  private DownloadNotificationUtil() {}

  public static Notification buildProgressNotification(Context context, int smallIcon, String channelId,
      PendingIntent contentIntent, String message, TaskState[] taskStates) {
    float total = 0;
    int known = 0;
    boolean unknown = taskStates == null || taskStates.length == 0;
    if (taskStates != null) {
      for (TaskState taskState : taskStates) {
        if (taskState.downloadPercentage >= 0) {
          total += taskState.downloadPercentage;
          known++;
        } else {
          unknown = true;
        }
      }
    }
    return new NotificationCompat.Builder(context, channelId)
        .setSmallIcon(smallIcon)
        .setContentIntent(contentIntent)
        .setContentTitle(message)
        .setProgress(100, known > 0 ? (int) (total / known) : 0, unknown)
        .setOngoing(true)
        .setShowWhen(false)
        .build();
  }
}
