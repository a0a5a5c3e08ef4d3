/*
 * Forwards a started download's catalog, reason string and automatic flag to the trackers.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.Catalog

/**
 * A download has started: run it on all the trackers
 */
class TrackingUtilitiesTrackDownloadInlinedExecuteOnTrackersClosure(
        private val catalog: Catalog,
        private val reason: String,
        private val automatic: Boolean
) : Runnable {
    override fun run() {
        // Lowered priority lets tracking yield to other work and stays on the thread afterwards.
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            for (tracker in TrackingUtilities.trackers) {
                try {
                    tracker.trackDownload(catalog, reason, automatic)
                } catch (t: Throwable) {
                    Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                }
            }
        } catch (t: Throwable) {
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
