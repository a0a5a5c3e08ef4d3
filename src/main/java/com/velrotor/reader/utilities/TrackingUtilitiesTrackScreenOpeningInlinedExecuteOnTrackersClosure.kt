/*
 * Runnable that reports the opened screen name to trackScreenOpening on each tracker in
 * TrackingUtilities.trackers, in iteration order.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging

/**
 * Track that the user has opened a screen
 */
class TrackingUtilitiesTrackScreenOpeningInlinedExecuteOnTrackersClosure(
        private val screen: String
) : Runnable {
    override fun run() {
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            for (tracker in TrackingUtilities.trackers) {
                try {
                    tracker.trackScreenOpening(screen)
                } catch (t: Throwable) {
                    // The tracker's simple class name is the log tag, so a failure can be traced
                    // to the tracker that threw it.
                    Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                }
            }
        } catch (t: Throwable) {
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
