/*
 * Picks a width and height that keep the width/height ratio within a pair of measure specs.
 * measure stores the pair for the two getters, so it must run before they are read.
 */
package com.velrotor.reader.view.helpers;

import android.view.View;

/** Works out the size of a view that keeps a width/height ratio inside the given measure specs. */
public class ViewAspectRatioMeasurer {

  /**
   * Width divided by height, so width = height × aspectRatio.
   */
  private final double aspectRatio;
  private int measuredWidth;
  private int measuredHeight;

  public ViewAspectRatioMeasurer(double aspectRatio) {
    this.aspectRatio = aspectRatio;
  }

  public double getAspectRatio() {
    return aspectRatio;
  }

  public void measure(int widthSpec, int heightSpec) {
    int widthMode = View.MeasureSpec.getMode(widthSpec);
    int heightMode = View.MeasureSpec.getMode(heightSpec);
    int width = View.MeasureSpec.getSize(widthSpec);
    int height = View.MeasureSpec.getSize(heightSpec);
    if (widthMode == View.MeasureSpec.EXACTLY && heightMode == View.MeasureSpec.EXACTLY) {
      measuredWidth = width;
      measuredHeight = height;
    } else if (heightMode == View.MeasureSpec.EXACTLY || widthMode == View.MeasureSpec.UNSPECIFIED) {
      measuredHeight = heightMode == View.MeasureSpec.UNSPECIFIED ? 0 : height;
      measuredWidth = (int) (measuredHeight * aspectRatio);
      if (widthMode == View.MeasureSpec.AT_MOST && measuredWidth > width) {
        measuredWidth = width;
        measuredHeight = (int) (width / aspectRatio);
      }
    } else {
      // Width drives here and height follows; an AT_MOST height that is too small then caps both.
      measuredWidth = width;
      measuredHeight = (int) (width / aspectRatio);
      if (heightMode == View.MeasureSpec.AT_MOST && measuredHeight > height) {
        measuredHeight = height;
        measuredWidth = (int) (height * aspectRatio);
      }
    }
  }

  public int getMeasuredWidth() {
    return measuredWidth;
  }

  public int getMeasuredHeight() {
    return measuredHeight;
  }
}
