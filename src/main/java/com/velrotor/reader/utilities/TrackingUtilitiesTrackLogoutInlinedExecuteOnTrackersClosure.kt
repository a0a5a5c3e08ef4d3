package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging

/**
 * If the user has logged out, run the trackLogout method on all the trackers
 */
class TrackingUtilitiesTrackLogoutInlinedExecuteOnTrackersClosure : Runnable {
    override fun run() {
        // Thread priority is only a scheduler hint, and the lowered value stays on this thread
        // after run returns.
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            for (tracker in TrackingUtilities.trackers) {
                try {
                    tracker.trackLogout()
                } catch (t: Throwable) {
                    Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                }
            }
        } catch (t: Throwable) {
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
