package com.velrotor.reader.view.animation;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The page swiped to the left slides away as usual; the next page waits behind it, growing and fading in.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
  private static final float SMALLEST_SCALE = 0.75f;

  @Override
  public void transformPage(View page, float position) {
    // Pages a whole page or more away are hidden.
    if (position <= -1 || position >= 1) {
      page.setAlpha(0);
    } else if (position <= 0) {
      page.setAlpha(1);
      page.setTranslationX(0);
      page.setScaleX(1);
      page.setScaleY(1);
    } else {
      page.setAlpha(1 - position);
      // hold the page in place against the pager's own scrolling
      page.setTranslationX(-page.getWidth() * position);
      // Scale goes from 0.75 at position 1 to 1 at position 0. At 0.5 the scale is 0.875 and the
      // alpha 0.5.
      float scale = SMALLEST_SCALE + (1 - SMALLEST_SCALE) * (1 - position);
      page.setScaleX(scale);
      page.setScaleY(scale);
    }
  }
}
