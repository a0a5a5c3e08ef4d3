package com.velrotor.reader.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.SystemClock;

import com.velrotor.reader.Application;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;

import java.util.concurrent.TimeUnit;

/**
 * The device's data connection.
 */
public final class NetworksUtility {
  private NetworksUtility() {
  }

  private static NetworkInfo activeNetwork() {
    ConnectivityManager manager = (ConnectivityManager) Application.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing ConnectivityManager counts as no network.
    return manager == null ? null : manager.getActiveNetworkInfo();
  }

  public static boolean isNetworkAvailable() {
    NetworkInfo network = activeNetwork();
    return network != null && network.isConnected();
  }

  public static boolean isOffline() {
    return !isNetworkAvailable();
  }

  /** The ConnectivityManager.TYPE_* of the active connection, -1 without one. */
  public static int getNetworkType() {
    NetworkInfo network = activeNetwork();
    return network == null ? -1 : network.getType();
  }

  /** The user allows downloads over mobile data, so a background download need not wait for WiFi. */
  public static boolean canSkipWifiWait() {
    return ReaderPreferenceUtilities.getBoolean("download_on_mobile_network");
  }

  /** Waits up to the timeout for a WiFi connection; returns whether there is one. */
  public static boolean waitForWifi(long timeoutMs) {
    // elapsedRealtime keeps counting through deep sleep and clock changes, so the timeout holds.
    long end = SystemClock.elapsedRealtime() + timeoutMs;
    // Polls every 500 ms and blocks the calling thread for that whole time.
    while (!(isNetworkAvailable() && getNetworkType() == ConnectivityManager.TYPE_WIFI)) {
      // The check comes after the connection test, so a WiFi connection that already exists
      // returns true even with a timeout of 0.
      if (SystemClock.elapsedRealtime() >= end) {
        return false;
      }
      SystemClock.sleep(500);
    }
    return true;
  }

  /** Wakes the device for a minute, which also wakes a sleeping WiFi interface. */
  @SuppressWarnings("deprecation")
  public static void acquireFullWakeLock(Context context) {
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    if (powerManager != null) {
      // The lock releases itself after one minute; nothing here releases it earlier.
      powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "reader:wifi")
          .acquire(TimeUnit.MINUTES.toMillis(1));
    }
  }
}
