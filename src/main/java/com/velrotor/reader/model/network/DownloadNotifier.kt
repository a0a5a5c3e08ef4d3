/*
 * Shows and updates the ongoing notification for one catalog's download, and the notice shown when
 * an automatic download finishes. Creating the notifier binds DownloadService. startDownloading
 * then puts the notification into the foreground, updateProgress and updateDownloadSpeed repost it
 * under the catalog ID, and hideNotification removes it and unbinds, so it belongs last. One
 * shared builder carries title, icon, progress and text between these calls, and every later
 * progress text reuses the last speed passed in. The finished notice uses its own builder, a
 * separate ID and wearable pages built from the catalog's top articles.
 */
package com.velrotor.reader.model.network

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.text.Html

import androidx.core.app.NotificationCompat

import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.base.utils.DateHelper
import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.base.utils.Utils
import com.velrotor.reader.base.utils.storage.Storage
import com.velrotor.reader.model.content.Article
import com.velrotor.reader.model.content.Catalog
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.utilities.notification.buildNotification
import com.velrotor.reader.view.images.BitmapHelper

import java.text.DecimalFormat

class DownloadNotifier(private val context: Context, private val catalog: Catalog) {

    /**
     * Divisor that turns byte counts into the megabyte figure shown in the progress text.
     */
    private val bytesInMegabyte = Application.getVolatileResources().getInteger(R.integer.bytes_in_megabyte)

    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notificationBuilder = NotificationCompat.Builder(context, "download_channel")
    private val resources = Application.getVolatileResources()
    /**
     * Set by startDownloading so that a service bound later can still enter the foreground.
     */
    private var downloading = false
    /**
     * Upper bound for the progress bar; it stays 0 until startDownloading sets it.
     */
    private var maxProgress = 0
    /**
     * Last rate from updateDownloadSpeed, read by formatSpeed on every text update.
     */
    private var bytesPerSecond: Long = 0
    /**
     * Null until the binding completes and again after a disconnect, so every use goes through a
     * safe call.
     */
    private var service: DownloadService? = null
    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            service = (binder as DownloadService.ServiceBinder).getService()

            // A download may already be running when the service gets bound
            if (downloading) {
                service?.startForeground(catalog.catalogID.toInt(), notificationBuilder.build())
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            service = null
        }
    }

    init {
        context.bindService(Intent(context, DownloadService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Builds the speed suffix with integer division by 1024. For example, 512000 B/s gives 500,
     * shown as " (500 KB/s)". 2621440 B/s gives 2560, which is at least 1024, so it prints 2560 /
     * 1024 as " (2.5 MB/s)" with exactly one decimal.
     */
    private fun formatSpeed(): String {
        return if (bytesPerSecond / 1024 < 1024) {
            " (${bytesPerSecond / 1024} KB/s)"
        } else {
            val formatter = DecimalFormat().apply {
                minimumFractionDigits = 1
                maximumFractionDigits = 1
            }
            " (${formatter.format((bytesPerSecond / 1024).toDouble() / 1024.toDouble())} MB/s)"
        }
    }

    fun showAutoDownloadFinished() {
        val appname = resources.getString(R.string.app_name)
        // Falls back to the customer when the catalog title is null or empty.
        val title = catalog.title.takeUnless { it.isNullOrEmpty() } ?: catalog.customer
        val message = resources.getString(R.string.downloaded_catalog_with_name, resources.getString(R.string.defaultPublicationTerm), title).capitalize()
        val articles = DatabaseHelper.getInstance().getArticlesSortedByRefId(catalog, null).apply {
            sortWith(Article.PriorityComparator())
        }
        // The article view is only offered when the catalog has content and at least one stored
        // article.
        val pendingIntent = createNotificationIntent(context, catalog, catalog.contentVersion > 0 && articles.size > 0)
        val builder = buildNotification(context, R.drawable.ic_stat_logo, appname, message, null, System.currentTimeMillis(), pendingIntent, "auto_download_channel")
        builder.setColor(resources.getColor(R.color.theme_primary))

        // Adds up to three article pages for wearables
        if (articles.isNotEmpty()) {
            val wearableExtender = NotificationCompat.WearableExtender()
            // coerceAtMost keeps the range inside the list: five articles give indices 0 to 2, and
            // two articles give 0 to 1.
            val selectedArticles = articles.subList(0, articles.size.coerceAtMost(3))
            selectedArticles
                    .forEach { wearableExtender.addPage(createArticleNotification(context, it)) }
            builder.extend(wearableExtender)
        }

        val notification = builder.build()
        Logging.info(this, "Displaying auto download finished notification for $title")
        // Uses the title's hash as the ID, so this notice does not replace the download
        // notification posted under the catalog ID.
        notificationManager.notify(catalog.title.hashCode(), notification)
    }

    fun startDownloading(maxProgress: Int) {
        notificationBuilder.apply {
            setContentTitle(resources.getString(R.string.downloading_prepare, buildTitle(catalog)))
            setSmallIcon(R.drawable.ic_stat_logo)
            setColor(resources.getColor(R.color.theme_primary))
            setContentIntent(createNotificationIntent(context, catalog, catalog.contentVersion > 0))
        }

        downloading = true
        // If the service is not bound yet, this call is skipped and onServiceConnected starts the
        // foreground instead.
        service?.startForeground(catalog.catalogID.toInt(), notificationBuilder.build())
        this.maxProgress = maxProgress
    }

    fun updateProgress(progress: Int, downloaded: Int) {
        notificationBuilder.apply {
            // Indeterminate is false, so the bar fills as progress over maxProgress.
            setProgress(maxProgress, progress, false)
            setContentTitle(buildTitle(catalog))

            val description = resources.getString(R.string.downloading_catalog_progress_lib, downloaded / bytesInMegabyte.toFloat()) + formatSpeed()
            setContentText(description)
        }

        // Reposts under the same ID used for startForeground, which replaces the foreground
        // notification's contents.
        notificationManager.notify(catalog.catalogID.toInt(), notificationBuilder.build())
    }

    fun updateDownloadSpeed(downloaded: Int, bytesPerSecond: Long) {
        this.bytesPerSecond = bytesPerSecond
        val description = resources.getString(R.string.downloading_catalog_progress_lib, downloaded / bytesInMegabyte.toFloat()) + formatSpeed()
        // Rebuilds only the text; the title and progress stay as the last updateProgress left
        // them.
        notificationBuilder.setContentText(description)
        notificationManager.notify(catalog.catalogID.toInt(), notificationBuilder.build())
    }

    fun hideNotification() {
        Logging.info(this, "Hiding downloading notification")
        // Passing false leaves the foreground but keeps the notification; the cancel below then
        // removes it by the catalog ID.
        service?.stopForeground(false)
        notificationManager.cancel(catalog.catalogID.toInt())
        context.unbindService(serviceConnection)
    }

    private fun createArticleNotification(context: Context, article: Article): Notification {
        val builder = NotificationCompat.Builder(context, "auto_download_channel").apply {
            setContentTitle(article.title)
            article.content?.let { setContentText(Html.fromHtml(it)) }
        }

        // Uses the locally stored images of the article as backgrounds
        article.imagesOrEmpty
                .asSequence()
                .map { it.getLocalPath(it.getPreferredUrl(false)) }
                .filter { Storage.getInstance().fileExists(it) }
                .forEach { path ->
                    val inputStream = Storage.getInstance().getFileInputStream(path, false)
                    if (inputStream != null) {
                        try {
                            val bitmap = BitmapHelper.decodeSampledBitmap(inputStream.fd, reqWidth = 400, reqHeight = 400)
                            val wearableExtender = NotificationCompat.WearableExtender().apply {
                                setHintShowBackgroundOnly(true)
                                setBackground(bitmap)
                            }
                            builder.extend(wearableExtender)
                        } finally {
                            // Runs even when decoding throws, so no stream stays open.
                            Utils.closeQuietly(inputStream)
                        }
                    }
                }

        return builder.build()
    }

    private fun buildTitle(catalog: Catalog): String {
        val appName = resources.getString(R.string.app_name)
        val publishedDate = DateHelper.formatDate(catalog.published, resources.getString(R.string.library_date))
        val baseTitle = "$appName - $publishedDate"
        // Prefers the catalog's display title; the app name and formatted publication date are
        // used only when it is empty.
        return this.catalog.displayTitle.takeUnless { it.isEmpty() } ?: baseTitle
    }
}
