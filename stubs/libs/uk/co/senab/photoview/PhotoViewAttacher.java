// Stand-in for the app's fork of PhotoView's PhotoViewAttacher (uk.co.senab.photoview, not served):
// zoom and pan of an ImageView through its image matrix. The drawable is fitted (centred) in the view,
// and a zoom/pan matrix is applied on top and kept within the view's bounds. Pinch zooms
// (ScaleGestureDetector), double tap steps through the medium, maximum and minimum scales, a drag pans
// and a fling or fling(velocityX, velocityY) glides (OverScroller). Besides PhotoView's listeners
// (matrix changed, view tap) the fork's listeners hear every scale step (OnScaleListener),
// the end of a zoom (OnScaledListener: doubleTap is false only for a pinch) and the end of a drag or fling
// (OnPannedListener).
package uk.co.senab.photoview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.OverScroller;

public class PhotoViewAttacher implements View.OnTouchListener {
  public interface OnMatrixChangedListener {
    void onMatrixChanged(RectF rect);
  }

  public interface OnScaleListener {
    void onScale(float scale, float focusX, float focusY);
  }

  public interface OnScaledListener {
    void onScaled(float scale, float focusX, float focusY, boolean doubleTap);
  }

  public interface OnPannedListener {
    void onPanned();
  }

  public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
  }

  private static final int EDGE_NONE = -1;
  private static final int EDGE_LEFT = 0;
  private static final int EDGE_RIGHT = 1;
  private static final int EDGE_BOTH = 2;

  private final ImageView imageView;
  private final Matrix baseMatrix = new Matrix();
  private final Matrix suppMatrix = new Matrix();
  private final Matrix drawMatrix = new Matrix();
  private final float[] values = new float[9];
  private final GestureDetector gestureDetector;
  private final ScaleGestureDetector scaleDetector;
  private final OverScroller scroller;
  private float minScale = 1f;
  private final float midScale = 1.75f;
  private final float maxScale = 3f;
  private int scrollEdge = EDGE_BOTH;
  private boolean zooming;
  private boolean dragged;
  private boolean flinging;
  private int flingX;
  private int flingY;
  private ValueAnimator zoomAnimator;
  private OnMatrixChangedListener matrixChangeListener;
  private OnScaleListener scaleListener;
  private OnScaledListener scaledListener;
  private OnPannedListener pannedListener;
  private OnViewTapListener viewTapListener;

  private final Runnable flingStep = new Runnable() {
    @Override
    public void run() {
      if (!flinging) return;
      if (!scroller.computeScrollOffset()) {
        flinging = false;
        if (pannedListener != null) pannedListener.onPanned();
        return;
      }
      suppMatrix.postTranslate(flingX - scroller.getCurrX(), flingY - scroller.getCurrY());
      flingX = scroller.getCurrX();
      flingY = scroller.getCurrY();
      applyMatrix();
      Compat.postOnAnimation(imageView, this);
    }
  };

  public PhotoViewAttacher(ImageView imageView) {
    this.imageView = imageView;
    imageView.setScaleType(ImageView.ScaleType.MATRIX);
    imageView.setOnTouchListener(this);
    scroller = new OverScroller(imageView.getContext());
    scaleDetector = new ScaleGestureDetector(imageView.getContext(),
        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
          @Override
          public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            float scale = getScale();
            if (Float.isNaN(factor) || Float.isInfinite(factor) || (scale >= maxScale && factor > 1f)) return true;
            factor = Math.min(factor, maxScale / scale);
            suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            applyMatrix();
            if (scaleListener != null) scaleListener.onScale(getScale(), detector.getFocusX(), detector.getFocusY());
            return true;
          }

          @Override
          public void onScaleEnd(ScaleGestureDetector detector) {
            if (getScale() < minScale) {
              zoomTo(minScale, detector.getFocusX(), detector.getFocusY(), false);
            } else if (scaledListener != null) {
              scaledListener.onScaled(getScale(), detector.getFocusX(), detector.getFocusY(), false);
            }
          }
        });
    gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (scaleDetector.isInProgress()) return false;
        dragged = true;
        suppMatrix.postTranslate(-distanceX, -distanceY);
        applyMatrix();
        ViewParent parent = PhotoViewAttacher.this.imageView.getParent();
        if (parent != null && (scrollEdge == EDGE_BOTH || (scrollEdge == EDGE_LEFT && distanceX <= -1f)
            || (scrollEdge == EDGE_RIGHT && distanceX >= 1f))) {
          parent.requestDisallowInterceptTouchEvent(false);
        }
        return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!scaleDetector.isInProgress()) fling((int) -velocityX, (int) -velocityY);
        return true;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
        float scale = getScale();
        float target = scale < midScale ? midScale : scale < maxScale ? maxScale : minScale;
        zoomTo(target, e.getX(), e.getY(), true);
        return true;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        if (viewTapListener != null) viewTapListener.onViewTap(PhotoViewAttacher.this.imageView, e.getX(), e.getY());
        return viewTapListener != null;
      }
    });
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    if (imageView.getDrawable() == null) return false;
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      ViewParent parent = view.getParent();
      if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
      flinging = false;
      scroller.forceFinished(true);
      dragged = false;
    }
    scaleDetector.onTouchEvent(event);
    gestureDetector.onTouchEvent(event);
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      if (dragged && !flinging && pannedListener != null) pannedListener.onPanned();
      dragged = false;
      if (getScale() < minScale && !zooming) {
        RectF rect = getDisplayRect();
        zoomTo(minScale, rect.centerX(), rect.centerY(), false);
      }
    }
    return true;
  }

  /** Fits the drawable into the view again and resets the zoom (after a new drawable or view size). */
  public void update() {
    Drawable drawable = imageView.getDrawable();
    int width = viewWidth();
    int height = viewHeight();
    baseMatrix.reset();
    if (drawable != null && width > 0 && height > 0) {
      baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
          new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
    }
    suppMatrix.reset();
    applyMatrix();
  }

  public RectF getDisplayRect() {
    Drawable drawable = imageView.getDrawable();
    if (drawable == null) return null;
    RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    getDrawMatrix().mapRect(rect);
    return rect;
  }

  public float getScale() {
    suppMatrix.getValues(values);
    return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X]
        + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
  }

  public void setMinimumScale(float minimumScale) {
    minScale = minimumScale;
  }

  /** True while a pinch or an animated zoom is going on. */
  public boolean isScaling() {
    return zooming || scaleDetector.isInProgress();
  }

  public void setScale(float scale, boolean animate) {
    setScale(scale, imageView.getRight() / 2f, imageView.getBottom() / 2f, animate);
  }

  /** Scales around the focus (view coordinates); a scale outside minimum..maximum is ignored. */
  public void setScale(float scale, float focalX, float focalY, boolean animate) {
    if (scale < minScale || scale > maxScale) return;
    if (animate) {
      zoomTo(scale, focalX, focalY, true);
      return;
    }
    suppMatrix.setScale(scale, scale, focalX, focalY);
    applyMatrix();
    if (scaleListener != null) scaleListener.onScale(getScale(), focalX, focalY);
    if (scaledListener != null) scaledListener.onScaled(getScale(), focalX, focalY, true);
  }

  /** Pans like a fling with this scroll velocity in pixels per second (positive: towards the right/bottom). */
  public void fling(int velocityX, int velocityY) {
    RectF rect = getDisplayRect();
    if (rect == null) return;
    int startX = Math.round(-rect.left);
    int startY = Math.round(-rect.top);
    int rangeX = Math.round(rect.width() - viewWidth());
    int rangeY = Math.round(rect.height() - viewHeight());
    flingX = startX;
    flingY = startY;
    scroller.fling(startX, startY, velocityX, velocityY, rangeX > 0 ? 0 : startX, rangeX > 0 ? rangeX : startX,
        rangeY > 0 ? 0 : startY, rangeY > 0 ? rangeY : startY);
    flinging = true;
    Compat.postOnAnimation(imageView, flingStep);
  }

  public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
    matrixChangeListener = listener;
  }

  public void setOnScaleListener(OnScaleListener listener) {
    scaleListener = listener;
  }

  public void setOnScaledListener(OnScaledListener listener) {
    scaledListener = listener;
  }

  public void setOnPannedListener(OnPannedListener listener) {
    pannedListener = listener;
  }

  public void setOnViewTapListener(OnViewTapListener listener) {
    viewTapListener = listener;
  }

  private void zoomTo(float scale, float focalX, float focalY, boolean doubleTap) {
    if (zoomAnimator != null) zoomAnimator.cancel();
    zooming = true;
    zoomAnimator = ValueAnimator.ofFloat(getScale(), scale).setDuration(200);
    zoomAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    zoomAnimator.addUpdateListener(animator -> {
      float factor = (float) animator.getAnimatedValue() / getScale();
      suppMatrix.postScale(factor, factor, focalX, focalY);
      applyMatrix();
      if (scaleListener != null) scaleListener.onScale(getScale(), focalX, focalY);
    });
    zoomAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        zooming = false;
        if (scaledListener != null) scaledListener.onScaled(getScale(), focalX, focalY, doubleTap);
      }
    });
    zoomAnimator.start();
  }

  private Matrix getDrawMatrix() {
    drawMatrix.set(baseMatrix);
    drawMatrix.postConcat(suppMatrix);
    return drawMatrix;
  }

  private int viewWidth() {
    return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
  }

  private int viewHeight() {
    return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
  }

  /** Keeps the image within the view (centred when smaller), then shows it and tells the listener. */
  private void applyMatrix() {
    RectF rect = getDisplayRect();
    if (rect != null) {
      float dx = 0;
      float dy = 0;
      int width = viewWidth();
      int height = viewHeight();
      if (rect.height() <= height) {
        dy = (height - rect.height()) / 2 - rect.top;
      } else if (rect.top > 0) {
        dy = -rect.top;
      } else if (rect.bottom < height) {
        dy = height - rect.bottom;
      }
      if (rect.width() <= width) {
        dx = (width - rect.width()) / 2 - rect.left;
        scrollEdge = EDGE_BOTH;
      } else if (rect.left >= 0) {
        dx = -rect.left;
        scrollEdge = EDGE_LEFT;
      } else if (rect.right <= width) {
        dx = width - rect.right;
        scrollEdge = EDGE_RIGHT;
      } else {
        scrollEdge = EDGE_NONE;
      }
      suppMatrix.postTranslate(dx, dy);
    }
    imageView.setImageMatrix(getDrawMatrix());
    if (matrixChangeListener != null && rect != null) matrixChangeListener.onMatrixChanged(getDisplayRect());
  }
}
