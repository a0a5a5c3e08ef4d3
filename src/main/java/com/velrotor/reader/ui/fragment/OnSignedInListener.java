package com.velrotor.reader.ui.fragment;

/**
 * Told by the login and buy fragments when the user has signed in, and which credentials were stored before.
 */
public interface OnSignedInListener {
  /**
   * Called with the outcome; true when the user is now signed in.
   */
  void onSignedIn(boolean signedIn);

  void onUserCredentials(String username, String password);
}
