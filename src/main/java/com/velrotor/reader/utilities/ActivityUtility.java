package com.velrotor.reader.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velrotor.reader.Application;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.ui.KioskActivity;

import java.io.Serializable;

/**
 * Intent and activity helpers: values read from the saved state first, then from the intent.
 */
public final class ActivityUtility {
  private static final String TAG = "ActivityUtility";

  private ActivityUtility() {
  }

  public static boolean getBoolean(Intent intent, Bundle savedState, String key, boolean defaultValue) {
    // containsKey is checked, so a saved value wins even when it equals the default.
    if (savedState != null && savedState.containsKey(key)) {
      return savedState.getBoolean(key, defaultValue);
    }
    return intent != null ? intent.getBooleanExtra(key, defaultValue) : defaultValue;
  }

  public static String getString(Intent intent, Bundle savedState, String key, String defaultValue) {
    String value = null;
    // A saved key holding null gives the default without looking at the intent.
    if (savedState != null && savedState.containsKey(key)) {
      value = savedState.getString(key);
    } else if (intent != null) {
      value = intent.getStringExtra(key);
    }
    return value != null ? value : defaultValue;
  }

  public static Serializable getExtra(Intent intent, Bundle savedState, String key) {
    // Saved state first; with a null intent the result is null.
    if (savedState != null && savedState.containsKey(key)) {
      return savedState.getSerializable(key);
    }
    return intent != null ? intent.getSerializableExtra(key) : null;
  }

  /** An intent for the activity class named, or null when there is no such class. */
  public static Intent createIntent(String activityClassName) {
    try {
      // The class is looked up by name at run time, so renaming an activity breaks the names
      // callers pass.
      return new Intent(Application.getAppContext(), Class.forName(activityClassName));
    } catch (ClassNotFoundException e) {
      L.error(TAG, "No activity " + activityClassName, e);
      return null;
    }
  }

  /** The activity a screen opened from outside (a notification, a link) returns to. */
  public static Class<?> getParentActivityClass(Context context) {
    // Always the kiosk, whatever the context.
    return KioskActivity.class;
  }

  public static boolean isFinishingOrDestroyed(Activity activity) {
    // A null activity counts as finishing, so callers need no separate null check.
    return activity == null || activity.isFinishing() || activity.isDestroyed();
  }
}
