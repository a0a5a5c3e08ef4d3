package com.velrotor.reader.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/** With scale type MATRIX it fills its width with the image and shows the image's top. */
public class TopCropImageView extends AspectImageView {

  public TopCropImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected boolean setFrame(int l, int t, int r, int b) {
    Drawable drawable = getDrawable();
    // A drawable with no intrinsic width (a color reports -1) gets no new matrix, which also
    // avoids dividing by zero.
    if (getScaleType() == ScaleType.MATRIX && drawable != null && drawable.getIntrinsicWidth() > 0) {
      // Scale from the new frame, before super applies it: a 1080 px view and a 540 px image give
      // 2. With no translation the top left corner stays fixed, so the bottom is cut off.
      float scale = (float) (r - l) / drawable.getIntrinsicWidth();
      Matrix matrix = new Matrix();
      matrix.setScale(scale, scale);
      setImageMatrix(matrix);
    }
    return super.setFrame(l, t, r, b);
  }
}
