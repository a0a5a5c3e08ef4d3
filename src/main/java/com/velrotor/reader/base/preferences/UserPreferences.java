/*
 * Singleton that passes each id request on to User (user id, session id taken from the user token,
 * and device id) and keeps no state of its own.
 */
package com.velrotor.reader.base.preferences;

import com.velrotor.reader.base.utils.User;

/**
 * The ids an authentication request sends.
 */
public final class UserPreferences {
  private static final UserPreferences INSTANCE = new UserPreferences();

  private UserPreferences() {
  }

  public static UserPreferences get() {
    return INSTANCE;
  }

  public String getUserId() {
    return User.getUserId();
  }

  public String getSessionId() {
    return User.getUserToken();
  }

  public String getDeviceId() {
    return User.getDeviceId();
  }
}
