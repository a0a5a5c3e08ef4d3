/*
 * Runnable that forwards the captured purchase item, text and flag, unchanged and in that order,
 * to trackPurchase on each tracker in TrackingUtilities.trackers.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.model.ProvisionalKt
import com.velrotor.reader.base.utils.Logging

/**
 * Track whenever the user has performed a purchase action/flow
 */
class TrackingUtilitiesTrackPurchaseInlinedExecuteOnTrackersClosure(
        private val item: ProvisionalKt.ProvisionalItem,
        private val text: String,
        private val flag: Boolean
) : Runnable {

    override fun run() {
        // Lowers the running thread's priority for this loop and for every later task on that
        // thread, since nothing restores it.
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            for (tracker in TrackingUtilities.trackers) {
                try {
                    tracker.trackPurchase(item, text, flag)
                } catch (t: Throwable) {
                    Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                }
            }
        } catch (t: Throwable) {
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
