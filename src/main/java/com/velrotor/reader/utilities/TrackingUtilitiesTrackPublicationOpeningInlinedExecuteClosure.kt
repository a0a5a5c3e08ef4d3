/*
 * Runnable that starts a publication session. When the shared TrackingUtilities.startTime is 0, it
 * stores the current time there and notifies every tracker; the closing closure later reads and
 * clears that value.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.Catalog

/**
 * The publication has been opened by the user
 */
class TrackingUtilitiesTrackPublicationOpeningInlinedExecuteClosure(
        private val catalog: Catalog
) : Runnable {
    override fun run() {
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            // It hasn't been opened yet, so log it to the trackers
            if (TrackingUtilities.startTime == 0L) {
                // Stored before any tracker is called, so a repeat opening before a close is
                // ignored, even if every tracker throws.
                TrackingUtilities.startTime = TrackingUtilities.currentTimeMillis()
                for (tracker in TrackingUtilities.trackers) {
                    try {
                        tracker.trackPublicationOpening(catalog)
                    } catch (t: Throwable) {
                        Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                    }
                }
            }
        } catch (t: Throwable) {
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
