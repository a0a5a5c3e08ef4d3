/*
 * Answers screen questions from the application context's configuration, fetched anew on each call
 * and never cached, so results follow rotation and other configuration changes. The one exception
 * is supportsWebp, which reads only the platform SDK level.
 */
package com.velrotor.reader.base.utils;

import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import com.velrotor.reader.Application;

/**
 * The class and orientation of the device's screen.
 */
public final class Screen {
  public enum ScreenTypes { PHONE, TABLET }

  private Screen() {
  }

  private static Configuration configuration() {
    return Application.getAppContext().getResources().getConfiguration();
  }

  public static boolean isTablet() {
    return configuration().smallestScreenWidthDp >= 600;
  }

  public static boolean isLargeTablet() {
    return configuration().smallestScreenWidthDp >= 720;
  }

  public static boolean isLargeScreen() {
    // screenLayout packs several fields. The mask keeps only the size bits, whose constants rise
    // from small to xlarge, so the test holds for large and xlarge screens.
    return (configuration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  public static boolean isLandscape() {
    return configuration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  public static boolean isHighResolution() {
    return configuration().densityDpi >= DisplayMetrics.DENSITY_XHIGH;
  }

  /** WebP with alpha and lossless images decodes from Android 4.3. */
  public static boolean supportsWebp() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
  }
}
