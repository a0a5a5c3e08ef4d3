package com.velrotor.reader.base.utils;

import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;

/**
 * Switches of the debug screen, kept in the reader preferences under "debug_".
 */
public final class DebugPrefsUtil {
  private DebugPrefsUtil() {
  }

  /** Whether a feature under test (e.g. a validation provider) is switched on. */
  public static boolean isEnabled(String feature) {
    // Stored as "debug_feature_" plus the name; false when it was never set.
    return ReaderPreferenceUtilities.getBoolean("debug_feature_" + feature);
  }

  /** A title ("customer/folderId") offered as the extra debug region (id 9999), or null. */
  public static String getDebugRegionName() {
    return ReaderPreferenceUtilities.getString("debug_region_name");
  }

  public static String getGaDebugId() {
    // "DEFAULT" when nothing is stored.
    return ReaderPreferenceUtilities.getString("debug_ga_id", "DEFAULT");
  }

  public static boolean isTestContainerEnabled() {
    return ReaderPreferenceUtilities.getBoolean("debug_test_container");
  }

  public static void setDebugEnabled(boolean enabled) {
    // Only changes L's in-memory flag; nothing is stored here.
    L.debugEnabled = enabled;
  }
}
