package com.velrotor.reader.utilities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens another app: launches it when it is installed, otherwise shows it in the store.
 */
public final class ApplicationUtility {

  private ApplicationUtility() {
  }

  public static void openApplication(Activity activity, String packageId) {
    Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageId);
    if (intent == null) {
      // When the app is not installed, its store page opens. Without a store app, startActivity
      // throws ActivityNotFoundException.
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId));
    }
    activity.startActivity(intent);
  }
}
