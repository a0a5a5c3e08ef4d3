package com.velrotor.reader.receivers;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.Replace;
import com.velrotor.reader.base.utils.Utils;

import java.net.URLEncoder;

import okhttp3.Response;

/**
 * Push messages (Firebase Cloud Messaging): the device's token and its registration at the server
 * for the titles the user reads.
 */
public final class CloudMessagingUtilities {
  private static final String TAG = "CloudMessagingUtilities";
  static final String PREF_TOKEN = "com.velrotor.reader.push_token";
  private static final String PREF_ENABLED = "com.velrotor.reader.google_cloud_messaging_enabled";

  private CloudMessagingUtilities() {
  }

  /** The push token of this device, or "" when there is none yet. */
  public static String getPushToken() {
    return ReaderPreferenceUtilities.getString(PREF_TOKEN, "");
  }

  /** Sends the token and the push titles to the server (blocking: call it off the main thread); without push, no titles. */
  public static void registerToken(String token) {
    // With push disabled, the token is still sent, but with no titles. Push counts as enabled
    // until the preference is set.
    String titles = ReaderPreferenceUtilities.getBoolean(PREF_ENABLED, true) ? ReaderPreferenceUtilities.getString("push_titles", "") : "";
    Response response = null;
    try {
      Replace url = Replace.ofResource(R.string.url_push_register);
      // The values are encoded so that characters in the token or titles cannot break the query.
      url.put("TOKEN", URLEncoder.encode(token, "UTF-8"));
      url.put("TITLES", URLEncoder.encode(titles, "UTF-8"));
      // Failures are only logged, with no retry. The finally closes the response on every path,
      // and closeQuietly takes null.
      response = URLHelper.getResponse(url.getResult().toString(), false);
    } catch (Exception e) {
      L.error(TAG, "Push registration failed: " + e.getMessage(), e);
    } finally {
      Utils.closeQuietly(response);
    }
  }

  public static void register() {
    setAutoInitEnabled(true);
    registerInBackground();
  }

  /**
   * This still sends the stored token. The titles depend only on PREF_ENABLED, not on this call.
   */
  public static void unregister() {
    setAutoInitEnabled(false);
    registerInBackground();
  }

  /** Firebase starts only where its app is set up (by the merged manifest's init provider, not on a bare host). */
  private static void setAutoInitEnabled(boolean enabled) {
    if (!FirebaseApp.getApps(Application.getAppContext()).isEmpty()) {
      FirebaseMessaging.getInstance().setAutoInitEnabled(enabled);
    }
  }

  static void registerInBackground() {
    final String token = getPushToken();
    // With no token yet, nothing is sent. onNewToken registers the token once one arrives.
    if (!token.isEmpty()) {
      new Thread(() -> registerToken(token)).start();
    }
  }
}
