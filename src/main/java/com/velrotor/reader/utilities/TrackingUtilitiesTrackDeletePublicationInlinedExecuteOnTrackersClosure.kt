/*
 * Tells the trackers that a catalog's publication was deleted, with singleIssue passed through
 * unchanged.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.Catalog

/**
 * A publication has been deleted: run it on all the trackers
 */
class TrackingUtilitiesTrackDeletePublicationInlinedExecuteOnTrackersClosure(
        private val catalog: Catalog,
        private val singleIssue: Boolean
) : Runnable {
    override fun run() {
        // Minimum priority on the running thread, which it keeps after run returns.
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            for (tracker in TrackingUtilities.trackers) {
                try {
                    tracker.trackDeletePublication(catalog, singleIssue)
                } catch (t: Throwable) {
                    Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                }
            }
        } catch (t: Throwable) {
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
