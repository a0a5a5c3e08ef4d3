/*
 * Runnable that passes the shown page's catalog, section and page number unchanged to trackPage on
 * every tracker in TrackingUtilities.trackers.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.Catalog
import com.velrotor.reader.model.content.Section

/**
 * Track that a page has been shown
 */
class TrackingUtilitiesTrackPageInlinedExecuteOnTrackersClosure(
        private val catalog: Catalog,
        private val section: Section,
        private val page: Int
) : Runnable {
    override fun run() {
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            for (tracker in TrackingUtilities.trackers) {
                try {
                    tracker.trackPage(catalog, section, page)
                } catch (t: Throwable) {
                    Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                }
            }
        } catch (t: Throwable) {
            // Reached only if getting or iterating the trackers throws; the rest of the loop is
            // skipped and the error is logged, not rethrown.
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
