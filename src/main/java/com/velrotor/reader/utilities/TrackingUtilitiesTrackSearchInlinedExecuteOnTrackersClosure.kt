/*
 * Runnable that reports a search, with its query, action and result count, to every tracker in
 * TrackingUtilities.trackers. The catalog may be null and is passed on as null.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.Catalog

/**
 * Track a search action of the user
 */
class TrackingUtilitiesTrackSearchInlinedExecuteOnTrackersClosure(
        private val catalog: Catalog?,
        private val query: String,
        private val action: AbstractTracker.Action,
        private val searchResults: Int
) : Runnable {
    override fun run() {
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            for (tracker in TrackingUtilities.trackers) {
                try {
                    // Arguments go through unchanged, and a search with zero results is still
                    // reported.
                    tracker.trackSearch(catalog, query, action, searchResults)
                } catch (t: Throwable) {
                    Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                }
            }
        } catch (t: Throwable) {
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
