/*
 * Reports the session length since TrackingUtilities.lastTimestamp to the trackers, then clears
 * the stamp.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging

/**
 * The application has been stopped: tell all the trackers how long it ran, in seconds
 */
class TrackingUtilitiesApplicationStoppedInlinedExecuteClosure : Runnable {
    override fun run() {
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            // Integer division truncates: a stamp at 10000 ms and a stop at 12999 ms give 2
            // seconds.
            val duration = (TrackingUtilities.currentTimeMillis() - TrackingUtilities.lastTimestamp) / 1000
            for (tracker in TrackingUtilities.trackers) {
                try {
                    tracker.applicationStopped(duration)
                } catch (t: Throwable) {
                    Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                }
            }
            // Cleared after the loop, so an error outside the tracker calls leaves the stamp set.
            TrackingUtilities.lastTimestamp = 0
        } catch (t: Throwable) {
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
