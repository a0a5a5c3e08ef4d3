/*
 * Deletes fully downloaded, unstarred catalogs older than a configured number of days, and runs as
 * a Runnable. The day count is read from preferences once, at construction, so a later change only
 * applies to a new instance. When the setting is "0", nothing is deleted. Instead, a preference
 * flag may be set so that an auto-delete suggestion is shown. Runs are serialized on the class
 * object.
 */
package com.velrotor.reader.activityhelper

import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities
import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.AbstractCatalogData
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.model.network.DownloadManager
import com.velrotor.reader.utilities.SpreadTrackerHelper
import com.velrotor.reader.utilities.TrackingUtilities

class AutoDelete : Runnable {
    private val days: String
    private val resources = Application.getVolatileResources()

    init {
        // Kept as a string because it is spliced directly into the SQL date modifier below.
        this.days = ReaderPreferenceUtilities.getString("auto_delete", resources.getString(R.string.auto_delete_default_value))
    }

    override fun run() {
        deleteExpired()
    }

    fun deleteExpired() {
        // The lock is on the class rather than the instance, so separate instances never delete at
        // the same time.
        synchronized(AutoDelete::class.java) {
            if ("0" != days) {
                run {
                    val msg = resources.getString(R.string.log_info_auto_delete, *arrayOf<Any>("enabled", days))
                    Logging.info(this@AutoDelete, msg)
                    // With days "30", the modifier is '-30 day', which selects catalogs downloaded
                    // before local now minus thirty days.
                    val where = "downloaded < (SELECT DATETIME('now', 'localtime', '-" + days + " day')) AND star != 1 AND partialcontent = '" + AbstractCatalogData.PartialContent.Full.name + "'"
                    for (catalog in DatabaseHelper.getInstance().getCatalogs(null, null, where)) {
                        // Catalogs currently being read are skipped and become candidates again on
                        // a later run.
                        if (SpreadTrackerHelper.isTrackingCatalog(catalog)) {
                            Logging.info(this@AutoDelete, "Catalog " + catalog.title + " is being read")
                            continue
                        }
                        val catalogMsg = resources.getString(R.string.log_info_auto_delete_catalog, *arrayOf<Any>(catalog.catalog, catalog.published))
                        Logging.info(this@AutoDelete, catalogMsg)
                        // Deletion is only tracked when the delete call reports success.
                        if (DownloadManager().deleteCatalog(catalog)) {
                            TrackingUtilities.trackDeletePublication(catalog, true)
                        }
                    }
                }

            } else {
                val msg = resources.getString(R.string.log_info_auto_delete, *arrayOf<Any>("disabled", days))
                Logging.info(this@AutoDelete, msg)
                if (!ReaderPreferenceUtilities.getBoolean("auto_delete_suggestion_message_shown", false)) {
                    val where = "star != 1 AND partialcontent = '" + AbstractCatalogData.PartialContent.Full.name + "'"
                    // This count has no date filter, so it includes every unstarred, fully
                    // downloaded catalog.
                    if (DatabaseHelper.getInstance().getCatalogs(null, null, where).size > resources.getInteger(R.integer.auto_delete_suggestion_message_catalog_count)) {
                        ReaderPreferenceUtilities.putBoolean("auto_delete_suggestion_display_message", true)
                    }
                }
            }
        }
    }

}
