/*
 * Forwards a finished download's catalog, file size, automatic flag and duration to the trackers,
 * one after another.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.Catalog

/**
 * A download has completed: run it on all the trackers
 */
class TrackingUtilitiesTrackDownloadCompletedInlinedExecuteOnTrackersClosure(
        private val catalog: Catalog,
        private val fileSize: Long,
        private val automatic: Boolean,
        private val duration: Long
) : Runnable {
    override fun run() {
        // Priority is lowered on whatever thread runs this.
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            for (tracker in TrackingUtilities.trackers) {
                try {
                    tracker.trackDownloadCompleted(catalog, fileSize, automatic, duration)
                } catch (t: Throwable) {
                    Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                }
            }
        } catch (t: Throwable) {
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
