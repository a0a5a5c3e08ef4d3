/*
 * Static typed getters and setters over a single SharedPreferences file, "reader_preferences",
 * opened in private mode. Each call fetches the file from the application context again, so there
 * is no cached instance to set up and no call order to keep. Writes go through apply(), which
 * updates the in-memory values at once and saves to disk in the background.
 */
package com.velrotor.reader.base.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrotor.reader.Application;

/**
 * The reader's settings and state, kept in the SharedPreferences "reader_preferences" (the settings screen's file).
 */
public final class ReaderPreferenceUtilities {
  private ReaderPreferenceUtilities() {
  }

  private static SharedPreferences preferences() {
    return Application.getAppContext().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
  }

  public static boolean getBoolean(String key) {
    // A key that was never stored reads as false.
    return getBoolean(key, false);
  }

  public static boolean getBoolean(String key, boolean defaultValue) {
    return preferences().getBoolean(key, defaultValue);
  }

  public static void putBoolean(String key, boolean value) {
    preferences().edit().putBoolean(key, value).apply();
  }

  public static int getInt(String key, int defaultValue) {
    return preferences().getInt(key, defaultValue);
  }

  public static void putInt(String key, int value) {
    preferences().edit().putInt(key, value).apply();
  }

  public static long getLong(String key) {
    // A key that was never stored reads as 0.
    return preferences().getLong(key, 0);
  }

  public static void putLong(String key, long value) {
    preferences().edit().putLong(key, value).apply();
  }

  /** The stored string, or null. */
  public static String getString(String key) {
    return getString(key, null);
  }

  public static String getString(String key, String defaultValue) {
    return preferences().getString(key, defaultValue);
  }

  public static void putString(String key, String value) {
    // Storing null is allowed and hands null to the editor.
    preferences().edit().putString(key, value).apply();
  }

  public static void remove(String key) {
    // After removal, each getter returns its default again.
    preferences().edit().remove(key).apply();
  }
}
