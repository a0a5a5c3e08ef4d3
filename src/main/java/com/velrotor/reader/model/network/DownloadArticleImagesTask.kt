/*
 * Downloads the medium image of each article in one or more article lists on an AsyncTask
 * background thread. downloadArticleImages lowers thread priority, takes a partial wake lock and a
 * Wi-Fi lock, walks each list in page-and-priority order and skips images already cached. The
 * locks are shared fields cleared in a finally block, so they are let go even when an IOException
 * ends the loop.
 */
package com.velrotor.reader.model.network

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.PowerManager
import android.os.Process

import com.velrotor.reader.Application
import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.Article
import com.velrotor.reader.model.content.Image

import java.io.IOException
import java.util.concurrent.TimeUnit

class DownloadArticleImagesTask : AsyncTask<Any, Any, Any>() {

    private var wifiLock: WifiManager.WifiLock? = null
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Each parameter must be a List<Article>; any other type fails the cast before any lock is
     * taken. Always returns Unit.
     */
    override fun doInBackground(vararg params: Any): Any {
        @Suppress("UNCHECKED_CAST")
        downloadArticleImages(*params.map { it as List<Article> }.toTypedArray())
        return Unit
    }

    /**
     * Called directly, it runs on the caller's thread and lowers that thread's priority.
     */
    fun downloadArticleImages(vararg articleLists: List<Article>) {
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST)
            acquireLocks()
            for (articleList in articleLists) {
                // Sorts a copy so the caller's list keeps its order.
                val sortedList = ArrayList(articleList).apply {
                    sortWith(Article.PageAndPriorityComparator())
                }
                for (article in sortedList) {
                    for (image in article.imagesOrEmpty) {
                        downloadArticleImage(image, image.medium)
                    }
                }
            }
            Logging.debug(this, "Done downloading images for articles")
        } catch (e: IOException) {
            Logging.exception(e, javaClass)
        } finally {
            releaseLocks()
        }
    }

    /**
     * Uses the high-performance Wi-Fi mode from API 12 (HONEYCOMB_MR1) on, the older full mode
     * below it.
     */
    private val wifiLockMode: Int
        get() = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            @Suppress("DEPRECATION")
            WifiManager.WIFI_MODE_FULL
        } else {
            WifiManager.WIFI_MODE_FULL_HIGH_PERF
        }

    @SuppressLint("WakelockTimeout")
    private fun acquireLocks() {
        val context = Application.getAppContext()
        val pm = context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager

        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, javaClass.simpleName)

        // The wake lock is released automatically after 20 minutes
        wakeLock?.acquire(TimeUnit.MINUTES.toMillis(20))

        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The Wi-Fi lock has no timeout and stays held until releaseLocks runs.
        wifiLock = wm.createWifiLock(wifiLockMode, javaClass.simpleName)
        wifiLock?.acquire()
    }

    /**
     * isHeld is checked because releasing an unheld lock throws, which can happen once the
     * 20-minute wake lock has expired.
     */
    private fun releaseLocks() {
        if (wakeLock != null && wakeLock!!.isHeld) {
            wakeLock?.release()
        }
        wakeLock = null

        if (wifiLock != null && wifiLock!!.isHeld) {
            wifiLock?.release()
        }
        wifiLock = null
    }

    /**
     * Download an image of an article.
     */
    private fun downloadArticleImage(image: Image, url: String?) {
        if (url != null && url.isNotEmpty()) {
            // If we are already cached, then we don't need to download them again
            if (!image.isCached(url)) {

                // Download the file
                val bytesDownloaded = image.saveToStorage(url)
                // A count of zero or less is logged as a failure and not retried.
                if (bytesDownloaded > 0) {
                    val message = "Downloaded article image $url with size $bytesDownloaded"
                    Logging.debug(this, message)
                } else {
                    Logging.error(this, "Unable to download article image $url")
                }
            }
        }
    }
}
