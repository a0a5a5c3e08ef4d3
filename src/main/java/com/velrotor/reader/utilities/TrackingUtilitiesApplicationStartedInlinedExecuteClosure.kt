/*
 * Stamps the start time into TrackingUtilities.lastTimestamp, then passes the start flags and
 * method to the trackers in iteration order.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging

/**
 * The application has been started: remember when, and tell all the trackers
 */
class TrackingUtilitiesApplicationStartedInlinedExecuteClosure(
        private val isFirstStart: Boolean,
        private val startingMethod: AbstractTracker.StartingMethods,
        private val autoStarted: Boolean
) : Runnable {
    override fun run() {
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            // Set before the trackers run; the stopped closure subtracts it to get the session
            // length.
            TrackingUtilities.lastTimestamp = TrackingUtilities.currentTimeMillis()
            for (tracker in TrackingUtilities.trackers) {
                try {
                    tracker.applicationStarted(isFirstStart, startingMethod, autoStarted)
                } catch (t: Throwable) {
                    Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                }
            }
        } catch (t: Throwable) {
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
