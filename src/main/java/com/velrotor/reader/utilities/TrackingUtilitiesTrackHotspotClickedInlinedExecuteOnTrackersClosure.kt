/*
 * Forwards one clicked hotspot, as its catalog and enrichment, to the trackers in iteration order.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.Catalog
import com.velrotor.reader.model.content.Enrichment

/**
 * A hotspot on a page has been clicked: run it on all the trackers
 */
class TrackingUtilitiesTrackHotspotClickedInlinedExecuteOnTrackersClosure(
        private val catalog: Catalog,
        private val enrichment: Enrichment
) : Runnable {
    override fun run() {
        // The lowered priority remains on the running thread after run returns.
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            for (tracker in TrackingUtilities.trackers) {
                try {
                    tracker.trackHotspotClicked(catalog, enrichment)
                } catch (t: Throwable) {
                    Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                }
            }
        } catch (t: Throwable) {
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
