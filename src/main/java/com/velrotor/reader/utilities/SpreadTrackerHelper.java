/*
 * Reports publication opening and closing, and per-page viewing time, for one catalog at a time.
 * Every report is delayed by two seconds on a Handler, so brief views can be cancelled. Catalog
 * start and stop calls are reference-counted. Page start and stop calls for the same page share
 * one pending slot, so the later call replaces the earlier one if it has not yet run. Page start
 * times live in viewStartTimes until the matching stop computes the duration.
 */
package com.velrotor.reader.utilities;

import android.os.Handler;

import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Section;

import java.util.HashMap;
import java.util.Iterator;

public class SpreadTrackerHelper {
    private int referenceCount = 0;

    private Catalog catalog;

    private Runnable stopRunnable = null;
    private final HashMap<Integer, Long> viewStartTimes = new HashMap<>();
    private final HashMap<Integer, Runnable> pendingRunnables = new HashMap<>();
    private final Handler handler;

    private static SpreadTrackerHelper instance;

    private SpreadTrackerHelper(Catalog catalog) {
        handler = new Handler();
        this.catalog = catalog;
    }

    public static SpreadTrackerHelper getInstance(Catalog catalog) {
        // A request for a different catalog replaces the shared instance with a fresh one that
        // starts from zero counts and empty maps; catalog must be non-null because equals is
        // called on it.
        if (instance == null || !(catalog.equals(instance.getCatalog()))) {
            synchronized (SpreadTrackerHelper.class) {
                if (instance == null || !(catalog.equals(instance.getCatalog()))) {
                    instance = new SpreadTrackerHelper(catalog);
                }
            }
        }
        return instance;
    }

    public static boolean isTrackingCatalog(Catalog catalog) {
        // Null-safe check that never creates an instance.
        return instance != null && catalog != null && (catalog.equals(instance.getCatalog()));
    }

    public void startCatalogTracking() {
        referenceCount++;
        if (stopRunnable != null) {
            handler.removeCallbacks(stopRunnable);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TrackingUtilities.instance.trackPublicationOpening(catalog);
            }
        }, 2000);
    }

    public void stopCatalogTracking() {
        referenceCount--;
        // A close is scheduled only when the count falls to zero; extra stops are clamped so the
        // count never goes negative.
        if (referenceCount < 1) {
            referenceCount = 0;
            if (stopRunnable != null) {
                handler.removeCallbacks(stopRunnable);
            }
            stopRunnable = new Runnable() {
                @Override
                public void run() {
                    TrackingUtilities.instance.trackPublicationClosed(catalog);
                }
            };
            handler.postDelayed(stopRunnable, 2000);
        }
    }

    public void startPageTracking(final Section section, final int page) {
        if (page > 0) {
            // Cancelling this page's pending runnable means a start followed by a quick stop drops
            // the start, and a stop followed by a quick restart drops the stop.
            Runnable pendingRunnable = pendingRunnables.get(page);
            if (pendingRunnable != null) {
                handler.removeCallbacks(pendingRunnable);
            }
            pendingRunnables.put(page, new Runnable() {
                @Override
                public void run() {
                    synchronized (viewStartTimes) {
                        // containsKey keeps the first start time, so repeated starts do not reset
                        // the timer.
                        if (page > 0 && !viewStartTimes.containsKey(page)) {
                            TrackingUtilities.instance.trackPage(catalog, section, page);
                            viewStartTimes.put(page, System.currentTimeMillis());
                        }
                    }
                }
            });
            handler.postDelayed(pendingRunnables.get(page), 2000);
        }
    }

    public void stopPageTracking(final Section section, final int page) {
        if (page > 0) {
            Runnable pendingRunnable = pendingRunnables.get(page);
            if (pendingRunnable != null) {
                handler.removeCallbacks(pendingRunnable);
            }
            pendingRunnables.put(page, new Runnable() {
                @Override
                public void run() {
                    synchronized (viewStartTimes) {
                        // Removal goes through the iterator to avoid
                        // ConcurrentModificationException while walking the keys; a page with no
                        // recorded start reports nothing.
                        for (Iterator<Integer> iterator = viewStartTimes.keySet().iterator(); iterator.hasNext(); ) {
                            int viewStart = iterator.next();
                            if (page > 0 && page == viewStart) {
                                Long viewStartTime = viewStartTimes.get(page);
                                // Example: the start runnable records 2000 ms and the stop
                                // runnable runs at 12999 ms, giving (12999 - 2000) / 1000 = 10
                                // seconds, truncated.
                                long duration = (System.currentTimeMillis() - viewStartTime) / 1000;
                                TrackingUtilities.instance.trackPageClosed(catalog, section, page, duration);
                                iterator.remove();
                            }
                        }
                    }
                }
            });
            handler.postDelayed(pendingRunnables.get(page), 2000);
        }
    }

    public Catalog getCatalog() {
        return catalog;
    }
}
