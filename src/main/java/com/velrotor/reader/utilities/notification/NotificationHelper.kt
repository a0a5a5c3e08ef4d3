/*
 * Builds notifications and registers the app's notification channels through the platform
 * NotificationManager. buildNotification returns an unbuilt NotificationCompat.Builder, so callers
 * can still change it before calling build(); on TV it becomes a persistent, local-only
 * recommendation. createNotificationChannels always registers a download channel, and adds push
 * and auto-download channels only when resource flags enable them. removeNotifications cancels
 * notifications by catalog ID.
 */
@file:JvmName("NotificationHelper")

package com.velrotor.reader.utilities.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat

import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.base.utils.StringHelper
import com.velrotor.reader.model.content.Catalog

/**
 * The priority argument is passed to setSmallIcon, so it acts as the small icon resource.
 * Auto-cancel makes the notification go away once the user taps it.
 */
fun buildNotification(context: Context, priority: Int, contentTitle: String, message: String?, bigText: String?, time: Long, pendingIntent: PendingIntent?, channelId: String): NotificationCompat.Builder {
    val notificationBuilder = NotificationCompat.Builder(context, channelId)
    notificationBuilder.setWhen(time)
    notificationBuilder.setContentTitle(contentTitle)
    notificationBuilder.setContentIntent(pendingIntent)
    notificationBuilder.setSmallIcon(priority)
    notificationBuilder.setAutoCancel(true)

    // Without a message the collapsed notification shows only the title.
    message?.let {
        notificationBuilder.setContentText(message)
    }

    // A BigTextStyle lets the expanded notification show the whole bigText instead of one
    // truncated line.
    bigText?.let {
        val bigTextStyle = NotificationCompat.BigTextStyle()
        bigTextStyle.bigText(bigText)
        notificationBuilder.setStyle(bigTextStyle)
    }

    // On TV from Lollipop upward, the notification becomes an ongoing recommendation that stays on
    // this device and cannot be swiped away.
    if (Application.isTv() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        notificationBuilder.setCategory("recommendation")
        notificationBuilder.setLocalOnly(true)
        notificationBuilder.setOngoing(true)
    }

    return notificationBuilder
}

/**
 * Cancels the notifications of the given catalogs; a catalog's ID is also its notification ID.
 */
fun removeNotifications(catalogs: List<Catalog>) {
    // If the service lookup returns null, the safe call skips every cancel and nothing is removed.
    val notificationManager = Application.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
    catalogs.asSequence().map { it.catalogID.toInt() }
            .forEach { notificationManager?.cancel(it) }
}

/**
 * On Android 8 and later, a notification posted to a channel ID that was never registered is not
 * shown, so this must run before any such post. Registering an ID that already exists updates its
 * name and description but keeps the importance the user may have changed.
 */
fun createNotificationChannels() {
    val volatileResources = Application.getVolatileResources()
    val notificationManager = Application.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

    notificationManager?.run {
        // The download channel is always created and is kept quiet, with low importance and no
        // lights, vibration or badge.
        var notificationChannel = NotificationChannel("download_channel", volatileResources.getString(R.string.download), NotificationManager.IMPORTANCE_LOW).apply {
            description = ""
            enableLights(false)
            enableVibration(false)
            setShowBadge(false)
        }
        createNotificationChannel(notificationChannel)

        // The channel name is lower-cased and then passed through StringHelper.capitalize.
        if (volatileResources.getBoolean(R.bool.use_cloud_messaging)) {
            notificationChannel = NotificationChannel("push_notification_channel", StringHelper.capitalize(volatileResources.getString(R.string.google_push_messaging).toLowerCase()), NotificationManager.IMPORTANCE_LOW).apply {
                description = ""
                enableLights(true)
                lightColor = volatileResources.getResources().getColor(R.color.theme_primary, null)
                enableVibration(true)
                setShowBadge(true)
            }
            createNotificationChannel(notificationChannel)
        }

        // Lights use the accent colour, which sets this channel apart from the push channel's
        // primary colour.
        if (volatileResources.getBoolean(R.bool.auto_download_enable)) {
            notificationChannel = NotificationChannel("auto_download_channel", volatileResources.getString(R.string.use_auto_download), NotificationManager.IMPORTANCE_LOW).apply {
                description = ""
                enableLights(true)
                lightColor = volatileResources.getResources().getColor(R.color.theme_accent_1, null)
                enableVibration(false)
                setShowBadge(true)
            }
            createNotificationChannel(notificationChannel)
        }
    }

}
