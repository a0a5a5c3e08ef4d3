/*
 * Forwards resource lookups to the VolatileResources it was built with. getConfigString goes
 * further: it lets the app configuration's base JSON override a string resource by entry name.
 * isPhone answers from the screen helper and isMobileEdition from a boolean resource.
 */
package com.velrotor.reader.base;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.AppConfig;
import com.velrotor.reader.base.utils.Screen;
import com.velrotor.reader.base.utils.VolatileResources;

/**
 * The app's resource values, read through the current {@link VolatileResources}.
 */
public class AppResources {
  private final VolatileResources resources;

  public AppResources(Context context, VolatileResources resources) {
    this.resources = resources;
  }

  public String getString(int id) {
    return resources.getString(id);
  }

  public String getString(int id, Object... args) {
    return resources.getString(id, args);
  }

  public String getFormattedString(int id, Object... args) {
    return resources.getFormattedString(id, args);
  }

  /** A value of the app configuration named like the resource entry, else the string resource. */
  public String getConfigString(int id) {
    // The resource's entry name is the JSON key. For a string whose entry name is kiosk_title, a
    // base JSON value under "kiosk_title" wins, and a missing key falls back to the resource's own
    // text, which is always looked up first.
    return AppConfig.getInstance().getBaseJson().optString(resources.getResourceEntryName(id), getString(id));
  }

  public boolean getBoolean(int id) {
    return resources.getBoolean(id);
  }

  public int getInteger(int id) {
    return resources.getInteger(id);
  }

  public int[] getIntArray(int id) {
    return resources.getIntArray(id);
  }

  public int getColor(int id) {
    return resources.getColor(id);
  }

  public float getDimension(int id) {
    return resources.getDimension(id);
  }

  public int getDimensionPixelSize(int id) {
    return resources.getDimensionPixelSize(id);
  }

  public String getQuantityString(int id, int quantity, Object... args) {
    return resources.getQuantityString(id, quantity, args);
  }

  public DisplayMetrics getDisplayMetrics() {
    return resources.getDisplayMetrics();
  }

  public Configuration getConfiguration() {
    return resources.getConfiguration();
  }

  public boolean isPhone() {
    // Any screen that Screen does not count as a tablet is treated as a phone.
    return !Screen.isTablet();
  }

  /** Whether the teasers come in the phone edition. */
  public boolean isMobileEdition() {
    return getBoolean(R.bool.use_mobile_edition);
  }
}
