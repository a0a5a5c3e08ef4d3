/*
 * Stateless Runnable that calls userLoginChanged on every tracker in TrackingUtilities.trackers,
 * catching and logging each tracker's failure separately.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging

/**
 * Tell all the trackers that the user's login has changed
 */
class TrackingUtilitiesUserLoginChangedInlinedExecuteOnTrackersClosure : Runnable {
    override fun run() {
        // Runs at minimum priority, and the setting stays on the thread after run returns.
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            for (tracker in TrackingUtilities.trackers) {
                try {
                    tracker.userLoginChanged()
                } catch (t: Throwable) {
                    Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                }
            }
        } catch (t: Throwable) {
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
