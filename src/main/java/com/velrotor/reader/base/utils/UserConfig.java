/*
 * Stores per-kiosk choices (the selected region and the selected tab) in the reader preferences,
 * under keys that end with the kiosk id, and resolves the title strings the app configuration
 * gives for them. getCurrentConfig takes the kiosk id from the "configuration" setting. getTitles
 * then looks up that kiosk and, through findRegion, its selected region, and prefers the region's
 * titles over the kiosk's. validateRegion drops a stored region id that findRegion no longer
 * finds, so later lookups fall back to the kiosk's titles.
 */
package com.velrotor.reader.base.utils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.model.config.JSONHelper;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The user's choice of kiosk, region and tab, and the titles ("customer/folderId") that choice shows.
 */
public final class UserConfig {
  private UserConfig() {
  }

  /** Id of the active kiosk: the one the "configuration" setting names, else the first one. */
  public static String getCurrentConfig() {
    // With no stored "configuration" setting, the default comes from the configuration string
    // resource.
    String configuration = ReaderPreferenceUtilities.getString("configuration", Application.getAppContext().getString(R.string.configuration));
    // optString gives "" when the kiosk object has no "id".
    return AppConfig.getInstance().getKiosks().getKiosk(configuration).optString("id");
  }

  public static String[] getTitles() {
    return getTitles(getCurrentConfig());
  }

  /** The selected region's titles, else the kiosk's. */
  public static String[] getTitles(String kioskId) {
    JSONObject kiosk = AppConfig.getInstance().getKiosks().getKiosk(kioskId);
    JSONObject region = findRegion(kiosk, getRegionId(kioskId));
    // A region replaces the kiosk titles only if it is found and has a "titles" array. For
    // example, a selected region 3 without "titles" still yields the kiosk's list.
    if (region != null && region.optJSONArray("titles") != null) {
      return JSONHelper.toStringArray(region.optJSONArray("titles"));
    }
    return JSONHelper.toStringArray(kiosk.optJSONArray("titles"));
  }

  /** Every title of every kiosk and region. */
  public static String[] getAllTitles() {
    // The linked set drops repeats but keeps first-seen order, so a title listed by two kiosks
    // appears once, at its first place.
    Set<String> titles = new LinkedHashSet<>();
    for (JSONObject kiosk : AppConfig.getInstance().getJsonObjects("kiosk")) {
      Collections.addAll(titles, JSONHelper.toStringArray(kiosk.optJSONArray("titles")));
      JSONArray regions = kiosk.optJSONArray("regions");
      for (int i = 0; regions != null && i < regions.length(); i++) {
        JSONObject region = regions.optJSONObject(i);
        if (region != null) {
          Collections.addAll(titles, JSONHelper.toStringArray(region.optJSONArray("titles")));
        }
      }
    }
    return titles.toArray(new String[0]);
  }

  private static JSONObject findRegion(JSONObject kiosk, int regionId) {
    JSONArray regions = kiosk.optJSONArray("regions");
    // The regionId > 0 test in the loop condition means 0 or a negative id returns null without
    // scanning the regions.
    for (int i = 0; regionId > 0 && regions != null && i < regions.length(); i++) {
      JSONObject region = regions.optJSONObject(i);
      if (region != null && region.optInt("id") == regionId) {
        return region;
      }
    }
    return null;
  }

  /** The selected region of the kiosk, 0 for none. */
  public static int getRegionId(String kioskId) {
    return ReaderPreferenceUtilities.getInt("com.velrotor.reader.region." + kioskId, 0);
  }

  public static void setRegionId(int regionId, String kioskId) {
    ReaderPreferenceUtilities.putInt("com.velrotor.reader.region." + kioskId, regionId);
  }

  /** Forgets a selected region the kiosk no longer has. */
  public static void validateRegion(String kioskId) {
    int regionId = getRegionId(kioskId);
    // A stored region is removed only when it is positive and missing from the kiosk; 0 is left
    // alone.
    if (regionId > 0 && findRegion(AppConfig.getInstance().getKiosks().getKiosk(kioskId), regionId) == null) {
      ReaderPreferenceUtilities.remove("com.velrotor.reader.region." + kioskId);
    }
  }

  public static int getSelectedTab(String kioskId, int defaultTab) {
    return ReaderPreferenceUtilities.getInt("com.velrotor.reader.selected_tab." + kioskId, defaultTab);
  }

  public static void setSelectedTab(int tab, String kioskId) {
    ReaderPreferenceUtilities.putInt("com.velrotor.reader.selected_tab." + kioskId, tab);
  }
}
