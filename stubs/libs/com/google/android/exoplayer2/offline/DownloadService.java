// Stand-in for ExoPlayer 2.9's offline DownloadService: hands the actions it is started with to the
// subclass's DownloadManager at once (no requirements, the Scheduler is not used), shows the
// subclass's foreground notification while tasks run, and stops itself when the manager is idle.
package com.google.android.exoplayer2.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.google.android.exoplayer2.scheduler.Scheduler;
import com.google.android.exoplayer2.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public abstract class DownloadService extends Service {
  public static final String ACTION_ADD = "com.google.android.exoplayer.downloadService.action.ADD";
  public static final String KEY_DOWNLOAD_ACTION = "download_action";
  public static final long DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL = 1000;

  private final int foregroundNotificationId;
  private final String channelId;
  private final int channelName;
  private DownloadManager downloadManager;
  private final DownloadManager.Listener listener = new DownloadManager.Listener() {
    @Override
    public void onTaskStateChanged(DownloadManager manager, DownloadManager.TaskState taskState) {
      if (!manager.isIdle()) updateNotification();
    }

    @Override
    public void onIdle(DownloadManager manager) {
      stopForeground(true);
      stopSelf();
    }
  };

  /**
   * The update interval is ignored: the notification is rebuilt on each task state change, not
   * refreshed on a timer as in the library's service.
   */
  protected DownloadService(int foregroundNotificationId, long foregroundNotificationUpdateInterval,
      String channelId, int channelName) {
    this.foregroundNotificationId = foregroundNotificationId;
    this.channelId = channelId;
    this.channelName = channelName;
  }

  public static void startWithAction(Context context, Class<? extends DownloadService> clazz,
      DownloadAction downloadAction, boolean foreground) {
    Intent intent = new Intent(context, clazz).setAction(ACTION_ADD)
        .putExtra(KEY_DOWNLOAD_ACTION, downloadAction.toByteArray());
    if (foreground) {
      Util.startForegroundService(context, intent);
    } else {
      context.startService(intent);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    if (channelId != null && Build.VERSION.SDK_INT >= 26) {
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
          new NotificationChannel(channelId, getString(channelName), NotificationManager.IMPORTANCE_LOW));
    }
    downloadManager = getDownloadManager();
    downloadManager.addListener(listener);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_ADD.equals(intent.getAction())) {
      try {
        downloadManager.handleAction(DownloadAction.deserializeFromStream(downloadManager.deserializers,
            new ByteArrayInputStream(intent.getByteArrayExtra(KEY_DOWNLOAD_ACTION))));
      } catch (IOException | RuntimeException e) {
        android.util.Log.e("DownloadService", "Bad download action", e);
      }
    }
    if (downloadManager.isIdle()) {
      stopSelf(startId);
    } else {
      updateNotification();
    }
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    downloadManager.removeListener(listener);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private void updateNotification() {
    if (foregroundNotificationId != 0) {
      startForeground(foregroundNotificationId, getForegroundNotification(downloadManager.getAllTaskStates()));
    }
  }

  protected abstract DownloadManager getDownloadManager();

  protected abstract Scheduler getScheduler();

  protected Notification getForegroundNotification(DownloadManager.TaskState[] taskStates) {
    throw new IllegalStateException(getClass().getName() + " must override getForegroundNotification");
  }
}
