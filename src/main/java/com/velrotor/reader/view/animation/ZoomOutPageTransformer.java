package com.velrotor.reader.view.animation;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Pages shrink and fade a little while they are swiped away, and grow back as they come in.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
  private static final float SMALLEST_SCALE = 0.85f;
  private static final float FAINTEST_ALPHA = 0.5f;

  @Override
  public void transformPage(View page, float position) {
    float offset = Math.abs(position);
    if (offset >= 1) {
      page.setAlpha(0);
      return;
    }
    // At offset 0.5: scale 0.925 and alpha 0.75. Near offset 1 they approach 0.85 and 0.5.
    float scale = 1 - (1 - SMALLEST_SCALE) * offset;
    page.setScaleX(scale);
    page.setScaleY(scale);
    // keep the shrunk page next to its neighbour
    float gap = page.getWidth() * (1 - scale) / 2;
    page.setTranslationX(position < 0 ? gap : -gap);
    page.setAlpha(FAINTEST_ALPHA + (1 - FAINTEST_ALPHA) * (scale - SMALLEST_SCALE) / (1 - SMALLEST_SCALE));
  }
}
