/*
 * Forwards a login, with an optional ProvisionalItem, the login method and the trial flag, to the
 * trackers in turn.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem
import com.velrotor.reader.base.utils.Logging

/**
 * The user has logged in: run it on all the trackers
 */
class TrackingUtilitiesTrackLoginInlinedExecuteOnTrackersClosure(
        private val provisional: ProvisionalItem?,
        private val loginMethod: AbstractTracker.LoginMethod,
        private val isTrial: Boolean
) : Runnable {
    override fun run() {
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            for (tracker in TrackingUtilities.trackers) {
                try {
                    // provisional may be null and is passed on as is.
                    tracker.trackLogin(provisional, loginMethod, isTrial)
                } catch (t: Throwable) {
                    Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                }
            }
        } catch (t: Throwable) {
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
