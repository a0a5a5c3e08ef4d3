package com.velrotor.reader.utilities.android;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import com.velrotor.reader.Application;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Resource look-ups through the app's current resources.
 */
public final class ResourcesUtilities {

  private ResourcesUtilities() {
  }

  public static String getString(int id) {
    // The resources are fetched on every call, not kept, so the ones current at call time are
    // used.
    return Application.getVolatileResources().getString(id);
  }

  public static CharSequence getText(int id) {
    return Application.getVolatileResources().getText(id);
  }

  public static float getFloat(int id) {
    TypedValue value = new TypedValue();
    // true resolves references, so a float given through another resource still reads as its
    // value.
    Application.getVolatileResources().getValue(id, value, true);
    return value.getFloat();
  }

  public static int getStatusBarHeight() {
    Resources resources = Application.getVolatileResources();
    int id = resources.getIdentifier("status_bar_height", "dimen", "android");
    // A missing system dimension gives id 0, and then a height of 0.
    return id > 0 ? resources.getDimensionPixelSize(id) : 0;
  }

  public static int getActionBarHeight() {
    Resources resources = Application.getVolatileResources();
    TypedValue value = new TypedValue();
    // Resolved against the application's theme, not an activity's.
    if (Application.getAppContext().getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true)) {
      return TypedValue.complexToDimensionPixelSize(value.data, resources.getDisplayMetrics());
    }
    // Fallback of 56 dp, truncated to whole pixels: at density 3.0 that is 168 px.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, resources.getDisplayMetrics());
  }

  /** The tabs under the toolbar are as high as the toolbar. */
  public static int getTabBarHeight() {
    return getActionBarHeight();
  }

  public static int getTopPadding() {
    // Toolbar plus status bar, for example 168 px + 72 px = 240 px.
    return getActionBarHeight() + getStatusBarHeight();
  }

  /** Whether the address is a file on the device (storage or assets). */
  public static boolean isLocalUrl(String url) {
    return url != null && url.startsWith("file://");
  }

  /** The value of key in the .properties asset, or null when the asset or the key is missing. */
  public static String readProperty(Context context, String assetFile, String key) {
    Properties properties = new Properties();
    // Any read failure, a missing asset included, gives null rather than an exception.
    try (InputStream in = context.getAssets().open(assetFile)) {
      properties.load(in);
    } catch (IOException e) {
      return null;
    }
    return properties.getProperty(key);
  }
}
