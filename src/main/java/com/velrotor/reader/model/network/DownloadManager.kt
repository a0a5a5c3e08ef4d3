/*
 * Coordinates catalog downloads by writing state into the database and then starting
 * DownloadService, which reads those rows. The two start methods bring the stored catalog row in
 * line with the incoming version data by deleting or resetting it, insert the row if it is
 * missing, and then take one of two paths. If the latest download is incomplete, they restart or
 * resume it. Otherwise they fetch the catalog XML and the template package, and can queue a new
 * download row. Pause, restart, resume, prioritize and delete act only on the latest download row
 * for a customer and catalog pair, then start the service.
 */
package com.velrotor.reader.model.network

import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteConstraintException
import android.os.Build
import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem
import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.AbstractCatalogData
import com.velrotor.reader.model.content.Catalog
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.utilities.network.fetchTemplatePackageInfo
import com.velrotor.reader.utilities.network.UpdateTemplatePackageTask
import java.io.IOException
import org.jetbrains.anko.doAsync

class DownloadManager {

    /**
     * Resolved on first use, so constructing a DownloadManager does not open the database helper.
     */
    private val db : DatabaseHelper by lazy {
        DatabaseHelper.getInstance()
    }

    private val context = Application.getAppContext()

    /**
     * Counts the rows whose status is 192 and keeps the id of the last one in cursor order. If the
     * count has reached DownloadService.MAX_RUNNING_DOWNLOADS, only that one row is set to status
     * 194. For example, with a limit of 3 and 4 matching rows, one row changes and 3 remain.
     */
    private fun cancelRunningDownloads() {

        var runningDownloads = 0
        var latestRunningDownloadId : Long = -1

        // The use block closes the cursor even if a column lookup throws.
        db.downloads.use { cursor ->

            val colId = cursor.getColumnIndexOrThrow("id")
            val colStatus = cursor.getColumnIndexOrThrow("status")

            while (cursor.moveToNext()) {
                val id = cursor.getLong(colId)
                val status = cursor.getInt(colStatus)
                if (192 == status) {
                    runningDownloads++
                    latestRunningDownloadId = id
                }
            }

        }

        // The id check skips the update when no row matched, because the id then stays at -1.
        if (runningDownloads >= DownloadService.MAX_RUNNING_DOWNLOADS && latestRunningDownloadId > 0) {
            db.updateDownloadStatus(latestRunningDownloadId, 194)
            Logging.debug(this, "Cancelled running download with id $latestRunningDownloadId")
        }

    }

    /**
     * Returns the result of the control update, but the service is started whether or not that
     * update succeeded.
     */
    fun restartDownload(catalogData: AbstractCatalogData) : Boolean {
        //Send download to database to change download control from pause to start.
        val latestDownloadId = db.getLatestDownloadId(catalogData.customer, catalogData.catalog)
        val success = db.updateDownloadControl(latestDownloadId, 0)
        //Start the service manager for download
        context.startService(Intent(context, DownloadService::class.java))
        return success
    }

    /**
     * JvmOverloads lets Java callers omit forceDownloadCatalogInfo, which defaults to false.
     */
    @JvmOverloads
    fun startDownload(catalogData: AbstractCatalogData, connectionChanged: Boolean, checkIfDownloadAlreadyQueued: Boolean, forceDownloadCatalogInfo: Boolean = false) : Boolean {

        var catalog = db.getCatalog(catalogData.customer, catalogData.catalog)

        // check if the stored catalog is outdated
        if (catalog != null && (catalog.spreadVersion != catalogData.spreadVersion || catalog.internalVersion != 1)) {

            // A stored row counts as stale when its spreadVersion differs from the incoming one or
            // its internalVersion is not 1. Full content is deleted so that a fresh row is
            // inserted below; if the delete fails, the stale row is kept and used. Partial content
            // is instead reset to page 1, marked Full and given the new version.
            if (catalog.partialContent == AbstractCatalogData.PartialContent.Full) {
                if (db.deleteCatalog(catalog)) {
                    catalog = null
                }
            } else {
                catalog.setBookmarkPage(1, Catalog.Bookmark.Page)
                db.updateBookmark(catalog)
                db.updatePartialContent(catalog, AbstractCatalogData.PartialContent.Full)
                db.updateFilesVersion(catalog, catalogData.spreadVersion)
                db.updateInternalVersion(catalog, 1)

                // Reloaded so that the rest of the method sees the four updates written above.
                catalog = db.getCatalog(catalogData.customer, catalogData.catalog)!!
            }
        }

        if (catalog == null) {
            // insertContainer signals failure with -1; in that case nothing is fetched, queued or
            // started, and the caller gets false.
            val success = db.insertContainer(catalogData).toInt() != -1
            if (!success) {
                Logging.error(this, "Unable to insert catalogData in catalog table")
                return false
            }
            // Read back after the insert so the following steps work with the row as stored.
            catalog = db.getCatalog(catalogData.customer, catalogData.catalog)!!
        }

        val customer = catalogData.customer
        val downloadInfo = getDownloadInfo(customer, catalogData.catalog)
        // check if download is already queued
        if (downloadInfo != null) {
            // Only when the latest row has state 1 or 0 and an httpStatus other than 200 is the
            // existing download restarted, skipping the XML, template and queue steps. For
            // example, state 0 with httpStatus 404 restarts and returns true, while state 0 with
            // httpStatus 200 falls through to the steps below.
            val state = downloadInfo.state
            if (state == 1 || state == 0) {
                if (downloadInfo.httpStatus != 200) {
                    restartDownload(catalogData)
                    return true
                }
            }
        }

        // Both fetches run on the calling thread before any queueing. Their outcome is not
        // checked, so a failed fetch still leads to queueing.
        downloadXml(catalog, forceDownloadCatalogInfo)
        downloadTemplatePackage(catalog)
        // When this flag is false, the method returns true after the fetches without queueing a
        // row or starting the service.
        if (checkIfDownloadAlreadyQueued) {
            cancelRunningDownloads()
            db.queueDownload(catalog, connectionChanged)
            val intent = Intent(context, DownloadService::class.java)
            // From Android O on, the service is started with startForegroundService, and only this
            // path adds the start_foreground extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra("start_foreground", true)
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        return true
    }

    /**
     * Passes the URL and hash to UpdateTemplatePackageTask only when the URL is non-empty. An
     * IOException is logged and swallowed, so the start methods carry on after it.
     */
    fun downloadTemplatePackage(catalog: Catalog) {
        try {
            val info = fetchTemplatePackageInfo(catalog)
            val url = info.url
            val hash = info.hash
            if (url.isNotEmpty()) {
                UpdateTemplatePackageTask(catalog.customer, catalog.folderID, url, hash, null).updatePackage()
            }
        } catch (e: IOException) {
            Logging.exception(e, javaClass)
        }
    }

    fun startService() {
        context.startService(Intent(context, DownloadService::class.java))
    }

    /**
     * Follows the same steps as startDownload but is keyed by a ProvisionalItem, and it calls
     * resumeDownload for an incomplete download.
     */
    @JvmOverloads
    fun startProvisionalDownload(provisional: ProvisionalItem, connectionChanged: Boolean, checkIfDownloadAlreadyQueued: Boolean, forceDownloadCatalogInfo: Boolean = false): Boolean {
        var catalog = db.getCatalog(provisional.customer, provisional.catalog)

        // check if the stored catalog is outdated
        if (catalog != null && (catalog.spreadVersion != provisional.spreadVersion || catalog.internalVersion != 1)) {

            if (catalog.partialContent == AbstractCatalogData.PartialContent.Full) {
                if (db.deleteCatalog(catalog)) {
                    catalog = null
                }
            } else {
                catalog.setBookmarkPage(1, Catalog.Bookmark.Page)
                db.updateBookmark(catalog)
                db.updatePartialContent(catalog, AbstractCatalogData.PartialContent.Full)
                db.updateFilesVersion(catalog, provisional.spreadVersion)
                db.updateInternalVersion(catalog, 1)

                catalog = db.getCatalog(provisional.customer, provisional.catalog)!!
            }
        }

        if (catalog == null) {
            val success = db.insertContainer(provisional).toInt() != -1
            if (!success) {
                Logging.error(this, "Unable to insert catalogData in catalog table")
                return false
            }
            catalog = db.getCatalog(provisional.customer, provisional.catalog)!!
        }

        val downloadInfo = getDownloadInfo(provisional.customer, provisional.catalog)
        // check if download is already queued
        if (downloadInfo != null) {
            val state = downloadInfo.state
            if (state == 1 || state == 0) {
                if (downloadInfo.httpStatus != 200) {
                    resumeDownload(provisional)
                    return true
                }
            }
        }

        downloadXml(catalog, forceDownloadCatalogInfo)
        downloadTemplatePackage(catalog)
        if (checkIfDownloadAlreadyQueued) {
            cancelRunningDownloads()
            db.queueDownload(catalog, connectionChanged)
            val intent = Intent(context, DownloadService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra("start_foreground", true)
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        return true
    }

    /**
     * Writes control value 1 to the latest download row and starts the service; the result of the
     * update is discarded.
     */
    fun pauseDownload(catalogData : AbstractCatalogData) {
        //Send download to database to change download control from start to pause.
        val latestDownloadId = db.getLatestDownloadId(catalogData.customer, catalogData.catalog)
        db.updateDownloadControl(latestDownloadId, 1)
        //Start the service manager for download
        context.startService(Intent(context, DownloadService::class.java))
    }

    /**
     * Has the same effect as restartDownload and also returns the result of the update.
     */
    fun resumeDownload(provisionalKt: ProvisionalItem): Boolean {
        //Send download to database to change download control from pause to start.
        val latestDownloadId = db.getLatestDownloadId(provisionalKt.customer, provisionalKt.catalog)
        val success = db.updateDownloadControl(latestDownloadId, 0)
        //Start the service manager for download
        context.startService(Intent(context, DownloadService::class.java))
        return success
    }

    /**
     * Returns null when the latest id is -1 or lower, which callers read as no download existing
     * for the pair.
     */
    fun getDownloadInfo(customer: String, catalog: Int): DownloadInfo? {
        val latestDownloadId = db.getLatestDownloadId(customer, catalog)
        if (latestDownloadId > -1) {
            return db.getDownloadInfo(latestDownloadId)
        }
        return null
    }

    /**
     * Scans every row and is true when at least one has status 192 or 190.
     */
    fun hasActiveDownloads(): Boolean {
        var active = 0

        db.downloads.use { cursor ->
            val colStatus = cursor.getColumnIndexOrThrow("status")

            while (cursor.moveToNext()) {
                val status = cursor.getInt(colStatus)
                if (status == 192 || status == 190) {
                    active++
                }
            }

        }

        return active > 0
    }

    /**
     * Returns true only when loadArticles yields at least one article. The catalog is marked Full
     * once loadArticles returns, even with no articles. An IOException is logged and a
     * SQLiteConstraintException is ignored, and both leave the result false.
     */
    @JvmOverloads
    fun downloadXml(catalog: Catalog, forceSecondDownfall: Boolean = false) : Boolean {
        var success = false
        try {
            val downloadXml = DownloadXml(context, catalog.customer, catalog.catalog, catalog.lockFileName, catalog.catalogID, false, forceSecondDownfall)
            val articles = downloadXml.loadArticles()
            // image-download happens 5 seconds from now
            if (catalog.partialContent != AbstractCatalogData.PartialContent.Full) {
                db.updatePartialContent(catalog, AbstractCatalogData.PartialContent.Full)
            }
            if (articles != null && articles.size > 0) {
                // The image download runs on a background thread after a 5000 ms sleep, so this
                // method returns without waiting for the images.
                doAsync {
                    Thread.sleep(5000)
                    DownloadArticleImagesTask().downloadArticleImages(articles)
                }

                success = true
            }
        } catch (e: IOException) {
            Logging.exception(e, javaClass)
        } catch (e: SQLiteConstraintException) {
            // Explicitly swallow this exception
        }

        return success
    }

    /**
     * When the download row can be marked deleted, the service is started and true is returned.
     * Otherwise Catalog.delete removes the catalog directly, and a failure is only logged before
     * false is returned.
     */
    fun deleteCatalog(catalog: Catalog): Boolean {
        var deleted = db.markDownloadDeleted(catalog.customer, catalog.catalog)
        if (deleted) {
            val service = Intent(context, DownloadService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                service.putExtra("start_foreground", true)
                context.startForegroundService(service)
            } else {
                context.startService(service)
            }
        } else {
            deleted = Catalog.delete(catalog)
            if (deleted == false) {
                Logging.debug(this,
                        Application.getVolatileResources().getString(R.string.error_deleting_catalog, catalog.title))
            }
        }
        return deleted
    }

    /**
     * Stores pageIndex in prioritize_page on the latest download row, then starts the service.
     * Neither the index range nor the id is checked here.
     */
    fun setPrioritizePage(catalogData: AbstractCatalogData, pageIndex: Int) {
        val latestDownloadId = db.getLatestDownloadId(catalogData.customer, catalogData.catalog)

        val values = ContentValues()
        values.put("prioritize_page", pageIndex)
        db.updateDownload(latestDownloadId, values, null)
        context.startService(Intent(context, DownloadService::class.java))
    }
}
