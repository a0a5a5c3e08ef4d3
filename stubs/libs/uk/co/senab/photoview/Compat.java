// Stand-in for PhotoView's Compat (the app uses a fork of uk.co.senab.photoview that is not served).
package uk.co.senab.photoview;

import android.view.View;

public final class Compat {
  private Compat() {}

  public static void postOnAnimation(View view, Runnable runnable) {
    view.postOnAnimation(runnable);
  }
}
