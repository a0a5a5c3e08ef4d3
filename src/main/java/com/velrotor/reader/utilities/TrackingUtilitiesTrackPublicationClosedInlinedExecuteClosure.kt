/*
 * Runnable that ends a session begun by the opening closure. It reads the shared
 * TrackingUtilities.startTime, reports the elapsed time to each tracker, then sets startTime back
 * to 0.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.Catalog

/**
 * The publication has been closed by the user
 */
class TrackingUtilitiesTrackPublicationClosedInlinedExecuteClosure(
        private val catalog: Catalog
) : Runnable {

    override fun run() {
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            // If startTime is still 0, as when no opening has run, no tracker is notified.
            if (TrackingUtilities.startTime > 0) {
                // Integer division by 1000, so a difference of 12,345 gives 12.
                val duration = (TrackingUtilities.currentTimeMillis() -
                        TrackingUtilities.startTime) / 1000
                for (tracker in TrackingUtilities.trackers) {
                    try {
                        tracker.trackPublicationClosed(catalog, duration)
                    } catch (t: Throwable) {
                        Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                    }
                }
                // Reset the start time so the next opening is tracked again
                TrackingUtilities.startTime = 0
            }
        } catch (t: Throwable) {
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
