package com.velrotor.reader.base.utils;

import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.velrotor.reader.Application;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.receivers.CloudMessagingUtilities;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The reader user: login state, credentials and the ids the servers gave, kept in the reader preferences.
 */
public final class User {
  private static final String TAG = "User";

  private User() {
  }

  private static String get(String key) {
    // Every user value is stored under "user_" plus its key; an unset value reads as "".
    return ReaderPreferenceUtilities.getString("user_" + key, "");
  }

  private static void set(String key, String value) {
    // Null is stored as "", so get never hands back null for these keys.
    ReaderPreferenceUtilities.putString("user_" + key, value == null ? "" : value);
  }

  public static boolean isLoggedIn() {
    return ReaderPreferenceUtilities.getBoolean("user_logged_in");
  }

  public static void setLoggedIn(boolean loggedIn) {
    ReaderPreferenceUtilities.putBoolean("user_logged_in", loggedIn);
  }

  /** Whether the stored credentials were accepted by the authentication server. */
  public static boolean isValidated() {
    return ReaderPreferenceUtilities.getBoolean("user_validated");
  }

  public static void setAuthenticated(boolean authenticated) {
    ReaderPreferenceUtilities.putBoolean("user_validated", authenticated);
  }

  public static void setLoginStatus(String status) {
    set("login_status", status);
  }

  /** Ends the session (the credentials stay); returns whether a user was logged in. */
  public static boolean logout() {
    // Read before clearing, so the result is the state before logout.
    boolean wasLoggedIn = isLoggedIn();
    setLoggedIn(false);
    setAuthenticated(false);
    // These keys are the ones set() wrote with the "user_" prefix; name, password, subscription
    // and voucher stay.
    for (String key : new String[]{"session_key", "id", "id_type", "id_field", "data", "login_status"}) {
      ReaderPreferenceUtilities.remove("user_" + key);
    }
    return wasLoggedIn;
  }

  public static boolean saveCredentials(String username, String password) {
    // A null name saves nothing and leaves the earlier credentials in place; a null password is
    // stored as "".
    if (username == null) {
      return false;
    }
    set("name", username);
    set("password", password);
    return true;
  }

  public static String getUsername() {
    return get("name");
  }

  public static String getPassword() {
    return get("password");
  }

  /** The user name when it is an e-mail address, else null. */
  public static String getEmail() {
    String name = getUsername();
    return StringHelper.isValidEmail(name) ? name : null;
  }

  public static String getSubscriptionNumber() {
    return get("subscription");
  }

  public static void setSubscriptionNumber(String number) {
    set("subscription", number);
  }

  public static String getVoucherCode() {
    return get("voucher");
  }

  public static void setVoucherCode(String code) {
    set("voucher", code);
  }

  public static String getUserId() {
    return get("id");
  }

  public static void setUserId(String id) {
    set("id", id);
  }

  public static String getUserIdType() {
    String type = get("id_type");
    // An unset or empty type counts as "client".
    return type.isEmpty() ? "client" : type;
  }

  public static void setUserIdType(String type) {
    set("id_type", type);
  }

  /** Names the field of the user data that identifies the user to the trackers. */
  public static void setUserIdField(String field) {
    set("id_field", field);
  }

  public static String getUserIdData() {
    // Looks up the field that setUserIdField named in the stored user data; "" when the data lacks
    // that field.
    return userData().optString(get("id_field"), "");
  }

  /** The id of a "client" user, else "". */
  public static String getClientId() {
    return "client".equals(getUserIdType()) ? getUserId() : "";
  }

  public static void setUserData(JSONObject data) {
    set("data", data == null ? "" : data.toString());
  }

  public static void setUserData(String key, String value) {
    // Adds or replaces one key and stores the whole object again; the other keys are kept.
    JSONObject data = userData();
    try {
      data.put(key, value);
    } catch (JSONException e) {
      L.error(TAG, e.getMessage(), e);
    }
    setUserData(data);
  }

  private static JSONObject userData() {
    try {
      String data = get("data");
      // Data that is unset or fails to parse both give an empty object, so callers never get null.
      return data.isEmpty() ? new JSONObject() : new JSONObject(data);
    } catch (JSONException e) {
      return new JSONObject();
    }
  }

  /** The session key of the last successful authentication; also the secret of protected media URLs. */
  public static String getUserToken() {
    return get("session_key");
  }

  public static void setSessionKey(String key) {
    set("session_key", key);
  }

  /** A random id made on first use and kept for the installation. */
  public static synchronized String getDeviceId() {
    // The method is synchronized, so two first calls at once cannot make and store two different
    // ids.
    String id = ReaderPreferenceUtilities.getString("preference_unique_id");
    if (id == null || id.isEmpty()) {
      id = UUID.randomUUID().toString();
      ReaderPreferenceUtilities.putString("preference_unique_id", id);
    }
    return id;
  }

  public static String getDeviceName() {
    return Build.MANUFACTURER + " " + Build.MODEL;
  }

  /** The push registration token, as the push registration stored it. */
  public static String getDeviceToken() {
    return CloudMessagingUtilities.getPushToken();
  }

  /** The Google advertising id; "" when unavailable (no Play services, or asked on the main thread). */
  public static String getAdvertisingId() {
    try {
      AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(Application.getAppContext());
      // When the user has limited ad tracking, the id is withheld and "" returned.
      return info.isLimitAdTrackingEnabled() ? "" : info.getId();
    } catch (Exception e) {
      return "";
    }
  }
}
