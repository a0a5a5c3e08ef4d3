/*
 * Forwards the connected and wifi flags to the trackers at minimum thread priority.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging

/**
 * The internet connection has changed: run it on all the trackers
 */
class TrackingUtilitiesTrackInternetConnectionInlinedExecuteOnTrackersClosure(
        private val connected: Boolean,
        private val wifi: Boolean
) : Runnable {
    override fun run() {
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            for (tracker in TrackingUtilities.trackers) {
                try {
                    // Both flags go through as given; this closure does not check that wifi
                    // implies connected.
                    tracker.trackInternetConnection(connected, wifi)
                } catch (t: Throwable) {
                    Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                }
            }
        } catch (t: Throwable) {
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
