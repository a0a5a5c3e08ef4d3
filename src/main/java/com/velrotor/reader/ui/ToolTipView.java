/*
 * Draws a tool tip box with an arrow band of height arrowSize above its content, places itself
 * under the anchor during layout and animates in on the first layout. The constructor takes
 * colour, elevation and content from the ToolTip; onLayout computes the position and the arrow
 * path that onDraw fills. A click tells the listener and calls remove, which fades out, detaches
 * the view and then tells the gone callback. The shown and removed flags make the entry animation
 * and the removal happen once each.
 */
package com.velrotor.reader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A box with the tool tip's content and a small arrow on top pointing at the anchor view. A click on it removes it.
 */
public class ToolTipView extends FrameLayout implements View.OnClickListener {

  public interface OnToolTipViewClickedListener {
    void onToolTipViewClicked(ToolTipView toolTipView);
  }

  public interface ViewGoneCallback {
    void onToolTipViewGone();
  }

  private static final long DURATION = 200;
  private final ToolTip toolTip;
  private final View anchor;
  private final int arrowSize;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path arrow = new Path();
  private OnToolTipViewClickedListener clickedListener;
  private ViewGoneCallback viewGoneCallback;
  private boolean shown;
  private boolean removed;

  public ToolTipView(Context context, ToolTip toolTip, View anchor) {
    super(context);
    this.toolTip = toolTip;
    this.anchor = anchor;
    // Ten density-independent pixels: on a density of 2.0 the arrow is 20 px high and reaches 20
    // px to each side of its tip.
    arrowSize = Math.round(10 * getResources().getDisplayMetrics().density);
    paint.setColor(toolTip.getColor());
    // FrameLayout skips onDraw by default, so without this the box and arrow would not be painted.
    setWillNotDraw(false);
    setOnClickListener(this);
    if (toolTip.hasShadow()) {
      setElevation(arrowSize / 2f);
    }
    LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Pushes the content below the band that onDraw leaves for the arrow.
    params.topMargin = arrowSize;
    addView(toolTip.getContentView(), params);
  }

  public void setOnToolTipViewClickedListener(OnToolTipViewClickedListener listener) {
    clickedListener = listener;
  }

  public void setViewGoneCallback(ViewGoneCallback callback) {
    viewGoneCallback = callback;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // After the first placement, a layout pass that did not change bounds keeps the position and
    // arrow as they are.
    if (shown && !changed) {
      return;
    }
    View parent = (View) getParent();
    int[] parentLocation = new int[2];
    int[] anchorLocation = new int[2];
    parent.getLocationOnScreen(parentLocation);
    anchor.getLocationOnScreen(anchorLocation);
    float anchorCenter = anchorLocation[0] - parentLocation[0] + anchor.getWidth() / 2f;
    // Centres the box on the anchor but clamps it inside the parent: a 300 px box in a 1080 px
    // parent with the anchor centre at 100 gives x = max(0, min(780, -50)) = 0, and the arrow tip
    // sits 100 px from the box's left edge.
    float x = Math.max(0, Math.min(parent.getWidth() - getWidth(), anchorCenter - getWidth() / 2f));
    setX(x);
    setY(anchorLocation[1] - parentLocation[1] + anchor.getHeight());
    float arrowX = anchorCenter - x;
    arrow.reset();
    arrow.moveTo(arrowX - arrowSize, arrowSize);
    arrow.lineTo(arrowX, 0);
    arrow.lineTo(arrowX + arrowSize, arrowSize);
    arrow.close();
    if (!shown) {
      shown = true;
      animateIn(arrowX);
    }
  }

  private void animateIn(float arrowX) {
    switch (toolTip.getAnimationType()) {
      case FROM_MASTER_VIEW:
        setPivotX(arrowX);
        setPivotY(0);
        setScaleX(0);
        setScaleY(0);
        animate().scaleX(1).scaleY(1).setDuration(DURATION);
        break;
      case FROM_TOP:
        float y = getY();
        setAlpha(0);
        setY(y - getHeight());
        animate().alpha(1).y(y).setDuration(DURATION);
        break;
      default:
        break;
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawRect(0, arrowSize, getWidth(), getHeight(), paint);
    canvas.drawPath(arrow, paint);
  }

  @Override
  public void onClick(View view) {
    if (clickedListener != null) {
      clickedListener.onToolTipViewClicked(this);
    }
    remove();
  }

  /** Fades the tool tip out, takes it off the screen and tells the callback. */
  public void remove() {
    if (removed) {
      return;
    }
    removed = true;
    animate().cancel();
    animate().alpha(0).setDuration(DURATION).withEndAction(new Runnable() {
      @Override
      public void run() {
        if (getParent() != null) {
          ((ViewGroup) getParent()).removeView(ToolTipView.this);
        }
        if (viewGoneCallback != null) {
          viewGoneCallback.onToolTipViewGone();
        }
      }
    });
  }
}
