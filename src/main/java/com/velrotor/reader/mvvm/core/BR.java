/*
 * Re-exports the app module's data-binding field ids as constants of this package. Each field
 * copies the value of the field with the same name in com.velrotor.reader.BR, so both names give
 * the same int. A notifyPropertyChanged call made with an id from here therefore reaches bindings
 * compiled against the app's class, and the reverse. Adding a bindable name used in this package
 * means adding a line here under the same name.
 */
package com.velrotor.reader.mvvm.core;

/** The module's view of the app's binding ids: one id per name across modules. */
public class BR {
  /**
   * _all is data binding's "every property changed" id: notifying with it refreshes all bindings
   * of the object, not just one field.
   */
  public static final int _all = com.velrotor.reader.BR._all;
  public static final int alpha = com.velrotor.reader.BR.alpha;
  public static final int animationRunning = com.velrotor.reader.BR.animationRunning;
  public static final int bottomPadding = com.velrotor.reader.BR.bottomPadding;
  public static final int bufferVisibility = com.velrotor.reader.BR.bufferVisibility;
  public static final int buylabel = com.velrotor.reader.BR.buylabel;
  public static final int byline = com.velrotor.reader.BR.byline;
  public static final int cardAlpha = com.velrotor.reader.BR.cardAlpha;
  public static final int category = com.velrotor.reader.BR.category;
  public static final int chapterText = com.velrotor.reader.BR.chapterText;
  public static final int chapterTitle = com.velrotor.reader.BR.chapterTitle;
  public static final int date = com.velrotor.reader.BR.date;
  public static final int description = com.velrotor.reader.BR.description;
  public static final int detail = com.velrotor.reader.BR.detail;
  public static final int duration = com.velrotor.reader.BR.duration;
  public static final int fallbackImageUrl = com.velrotor.reader.BR.fallbackImageUrl;
  public static final int imageFilePath = com.velrotor.reader.BR.imageFilePath;
  public static final int imageUrl = com.velrotor.reader.BR.imageUrl;
  public static final int mediaController = com.velrotor.reader.BR.mediaController;
  public static final int mediaControllerCompat = com.velrotor.reader.BR.mediaControllerCompat;
  public static final int pageNumber = com.velrotor.reader.BR.pageNumber;
  public static final int playAllButtonVisibility = com.velrotor.reader.BR.playAllButtonVisibility;
  public static final int playIconRes = com.velrotor.reader.BR.playIconRes;
  public static final int playPauseDrawable = com.velrotor.reader.BR.playPauseDrawable;
  public static final int playPauseDrawableRes = com.velrotor.reader.BR.playPauseDrawableRes;
  public static final int playPauseVisibility = com.velrotor.reader.BR.playPauseVisibility;
  public static final int playerVisibility = com.velrotor.reader.BR.playerVisibility;
  public static final int progressVisibility = com.velrotor.reader.BR.progressVisibility;
  public static final int rightPadding = com.velrotor.reader.BR.rightPadding;
  public static final int snackbarInset = com.velrotor.reader.BR.snackbarInset;
  public static final int snackbarOffset = com.velrotor.reader.BR.snackbarOffset;
  public static final int statusIconActive = com.velrotor.reader.BR.statusIconActive;
  public static final int statusIconVisibility = com.velrotor.reader.BR.statusIconVisibility;
  public static final int subtitle = com.velrotor.reader.BR.subtitle;
  public static final int timePast = com.velrotor.reader.BR.timePast;
  public static final int timeRemaining = com.velrotor.reader.BR.timeRemaining;
  public static final int title = com.velrotor.reader.BR.title;
  public static final int viewModel = com.velrotor.reader.BR.viewModel;
  public static final int visibility = com.velrotor.reader.BR.visibility;
  public static final int visibilityOfAnimation = com.velrotor.reader.BR.visibilityOfAnimation;
}
