/*
 * Runnable that passes the viewed FullRSS to trackRSS on every tracker in
 * TrackingUtilities.trackers. Failures are caught per tracker, so one failing tracker does not
 * stop the others.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.FullRSS

/**
 * Track that a piece of RSS has been viewed
 */
class TrackingUtilitiesTrackRSSInlinedExecuteOnTrackersClosure(
        private val rss: FullRSS
) : Runnable {
    override fun run() {
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            for (tracker in TrackingUtilities.trackers) {
                try {
                    tracker.trackRSS(rss)
                } catch (t: Throwable) {
                    Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                }
            }
        } catch (t: Throwable) {
            // Logs failures in getting or iterating the trackers; nothing is rethrown.
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
