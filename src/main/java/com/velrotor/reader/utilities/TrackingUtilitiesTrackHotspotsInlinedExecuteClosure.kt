/*
 * Groups the enrichments with TrackingUtilities.groupEnrichmentsByZone, walks the groups by index,
 * and calls trackHotspot on the trackers for each enrichment in them.
 */
package com.velrotor.reader.utilities

import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.Catalog
import com.velrotor.reader.model.content.Enrichment

/**
 * The hotspots of the pages shown: group them by page and tell all the trackers of each
 */
class TrackingUtilitiesTrackHotspotsInlinedExecuteClosure(
        private val enrichments: List<Enrichment>,
        private val catalog: Catalog
) : Runnable {
    override fun run() {
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        try {
            val zones = TrackingUtilities.groupEnrichmentsByZone(enrichments)
            // Walked by index with size and valueAt, so groups come in the container's index
            // order.
            for (i in 0 until zones.size()) {
                for (enrichment in zones.valueAt(i)) {
                    for (tracker in TrackingUtilities.trackers) {
                        try {
                            tracker.trackHotspot(catalog, enrichment)
                        } catch (t: Throwable) {
                            Logging.error(tracker.javaClass.simpleName, "Failed calling on tracker", t)
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            Logging.exception(t, TrackingUtilities.javaClass)
        }
    }
}
