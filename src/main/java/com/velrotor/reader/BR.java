/*
 * Assigns each data-binding property or variable name a fixed int id, which layouts and observable
 * classes pass when they notify a change. The ids run from 0 in the ASCII order of the names; for
 * example, "playPauseVisibility" comes before "playerVisibility" because 'P' sorts before 'e'.
 */
package com.velrotor.reader;

/** Ids of the bindable properties and variables of the app's data-binding layouts. */
public class BR {
  /**
   * Id 0 is the data-binding convention for "all properties", so notifying it refreshes every
   * binding of the object.
   */
  public static final int _all = 0;
  public static final int alpha = 1;
  public static final int animationRunning = 2;
  public static final int bottomPadding = 3;
  public static final int bufferVisibility = 4;
  public static final int buylabel = 5;
  public static final int byline = 6;
  public static final int cardAlpha = 7;
  public static final int category = 8;
  public static final int chapterText = 9;
  public static final int chapterTitle = 10;
  public static final int date = 11;
  public static final int description = 12;
  public static final int detail = 13;
  public static final int duration = 14;
  public static final int fallbackImageUrl = 15;
  public static final int imageFilePath = 16;
  public static final int imageUrl = 17;
  public static final int mediaController = 18;
  public static final int mediaControllerCompat = 19;
  public static final int pageNumber = 20;
  public static final int playAllButtonVisibility = 21;
  public static final int playIconRes = 22;
  public static final int playPauseDrawable = 23;
  public static final int playPauseDrawableRes = 24;
  public static final int playPauseVisibility = 25;
  public static final int playerVisibility = 26;
  public static final int progressVisibility = 27;
  public static final int rightPadding = 28;
  public static final int snackbarInset = 29;
  public static final int snackbarOffset = 30;
  public static final int statusIconActive = 31;
  public static final int statusIconVisibility = 32;
  public static final int subtitle = 33;
  public static final int timePast = 34;
  public static final int timeRemaining = 35;
  public static final int title = 36;
  public static final int viewModel = 37;
  public static final int visibility = 38;
  public static final int visibilityOfAnimation = 39;
}
