/*
 * Foreground download service that runs audio downloads through the manager from AudioUtils. It
 * shows a progress notification whose text comes from the first task's action data, and it uses a
 * platform job scheduler where the API level allows.
 */
package com.velrotor.reader.audio.utils

import android.app.Notification
import android.os.Build
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.PlatformScheduler
import com.google.android.exoplayer2.scheduler.Scheduler
import com.google.android.exoplayer2.ui.DownloadNotificationUtil
import com.google.android.exoplayer2.util.Util
import com.velrotor.reader.R

/**
 * Notification id 6548 on channel "download_channel", with the channel name taken from
 * R.string.download.
 */
class AudioDownloadService : DownloadService(6548, DownloadService.DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
    "download_channel", R.string.download) {
    override fun getDownloadManager(): DownloadManager {
        return AudioUtils.getDownloadManager()
    }

    override fun getScheduler(): Scheduler? {
        // PlatformScheduler is only available from Lollipop onward, so older devices get no
        // scheduler.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            PlatformScheduler(this, 6598)
        else
            null
    }

    override fun getForegroundNotification(taskStates: Array<DownloadManager.TaskState>?): Notification {
        // The message is the first task's action data decoded as UTF-8, which addDownload fills
        // with the track title.
        return DownloadNotificationUtil.buildProgressNotification(this, R.drawable.ic_stat_logo,
            "download_channel",
            null, taskStates?.firstOrNull()?.action?.data?.let { Util.fromUtf8Bytes(it) }, taskStates)
    }
}
