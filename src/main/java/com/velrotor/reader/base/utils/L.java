/*
 * Static wrapper over android.util.Log. Verbose, debug and info lines are dropped unless the
 * shared flag debugEnabled is set, while warnings and errors are logged every time.
 */
package com.velrotor.reader.base.utils;

import android.util.Log;

/**
 * Logging to logcat; debug, verbose and info lines only while debugging is enabled.
 */
public final class L {
  /**
   * DebugPrefsUtil.setDebugEnabled sets this flag. It starts as false, so the gated lines stay
   * silent until it is switched on.
   */
  public static boolean debugEnabled = false;

  private L() {
  }

  public static boolean isDebugEnabled() {
    return debugEnabled;
  }

  public static void verbose(String tag, String message) {
    if (debugEnabled) {
      Log.v(tag, message);
    }
  }

  public static void debug(String tag, String message) {
    if (debugEnabled) {
      Log.d(tag, message);
    }
  }

  public static void debug(String tag, String message, Throwable t) {
    if (debugEnabled) {
      Log.d(tag, message, t);
    }
  }

  public static void info(String tag, String message) {
    if (debugEnabled) {
      Log.i(tag, message);
    }
  }

  public static void warn(String tag, String message) {
    Log.w(tag, message);
  }

  public static void warn(String tag, String message, Throwable t) {
    Log.w(tag, message, t);
  }

  public static void error(String tag, String message) {
    Log.e(tag, message);
  }

  public static void error(String tag, String message, Throwable t) {
    Log.e(tag, message, t);
  }

  public static void logException(Throwable t) {
    // Uses the throwable's simple class name as the tag and its message as the text, so callers
    // need no tag of their own.
    Log.e(t.getClass().getSimpleName(), t.getMessage(), t);
  }
}
