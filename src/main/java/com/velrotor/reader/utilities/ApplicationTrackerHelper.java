/*
 * Reference-counts how many callers currently hold the app in a started state and turns those
 * counts into delayed start and stop reports on TrackingUtilities.instance. startTracking and
 * pauseTracking are meant to be called in pairs. A pause that brings the count to zero schedules a
 * stop two seconds later, and a start within that window cancels it, so a quick pause and resume
 * produces neither a stop nor a new start report. stopTracking reports destruction only when no
 * caller is still counted.
 */
package com.velrotor.reader.utilities;

import android.os.Handler;

import com.velrotor.reader.Application;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;

public class ApplicationTrackerHelper {

    private volatile int referenceCount = 0;
    private final Handler handler;
    private Runnable stopRunnable;

    private static ApplicationTrackerHelper instance;

    private ApplicationTrackerHelper() {
        // The no-argument Handler binds to the looper of the thread that first calls getInstance,
        // so that thread must have one, and all delayed reports run on it.
        handler = new Handler();
    }

    public static ApplicationTrackerHelper getInstance() {
        if (instance == null) {
            synchronized (ApplicationTrackerHelper.class) {
                if (instance == null) {
                    instance = new ApplicationTrackerHelper();
                }
            }
        }
        return instance;
    }

    public void startTracking(final AbstractTracker.StartingMethods startingMethod) {
        // Only a fresh start, with the count at 0 and no stop pending, is reported; with a stop
        // pending the app is treated as still running.
        final boolean appWasStopped = referenceCount == 0 && stopRunnable == null;
        referenceCount++;
        // Cancel a scheduled stop before starting a new tracking
        if (stopRunnable != null) {
            handler.removeCallbacks(stopRunnable);
            stopRunnable = null;
        }
        if (!appWasStopped) {
            return;
        }
        final int trackedVersionCode = ReaderPreferenceUtilities.getInt("latest_tracked_version_code", 0);
        // Example: stored 41 and current 42 give firstRun false and versionChanged true, and 42 is
        // stored; a stored 0 marks the first run.
        final boolean firstRun = trackedVersionCode == 0;
        int currentVersionCode = Application.getVersionCode();
        final boolean versionChanged = trackedVersionCode != currentVersionCode;
        if (versionChanged) {
            ReaderPreferenceUtilities.putInt("latest_tracked_version_code", currentVersionCode);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TrackingUtilities.instance.applicationStarted(firstRun, startingMethod, versionChanged);
            }
        }, 2000);
    }

    public void pauseTracking() {
        referenceCount--;
        if (!isTracking()) {
            referenceCount = 0;
            if (stopRunnable != null) {
                handler.removeCallbacks(stopRunnable);
            }
            stopRunnable = new Runnable() {
                @Override
                public void run() {
                    stopRunnable = null;
                    TrackingUtilities.instance.applicationStopped();
                }
            };
            handler.postDelayed(stopRunnable, 2000);
        }
    }

    public boolean isTracking() {
        return referenceCount > 0;
    }

    public void stopTracking() {
        if (!isTracking()) {
            referenceCount = 0;
            TrackingUtilities.instance.applicationDestroyed();
        }
    }
}
