/*
 * Runnable that hands the captured landscape flag to every tracker in TrackingUtilities.trackers,
 * one after another, on the thread that runs it.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging

/**
 * Tell trackers that the user has changed orientation
 */
class TrackingUtilitiesTrackOrientationInlinedExecuteOnTrackersClosure(
        private val isLandscape: Boolean
) : Runnable {
    override fun run() {
        // Lowers the priority of whichever thread calls run, and the change is not undone when run
        // returns.
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            for (tracker in TrackingUtilities.trackers) {
                try {
                    tracker.trackOrientation(isLandscape)
                } catch (t: Throwable) {
                    Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                }
            }
        } catch (t: Throwable) {
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
