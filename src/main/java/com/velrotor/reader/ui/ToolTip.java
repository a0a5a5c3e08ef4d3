package com.velrotor.reader.ui;

import android.graphics.Color;
import android.view.View;

/**
 * What a ToolTipView shows: its content view, colour, shadow and how it appears.
 */
public class ToolTip {
  /**
   * How ToolTipView brings the tip in; with NONE the tip appears at once.
   */
  public enum AnimationType {
    /** Grows out of the view it points at. */
    FROM_MASTER_VIEW,
    /** Slides down from above. */
    FROM_TOP,
    NONE
  }

  private View contentView;
  private int color = Color.WHITE;
  /**
   * Off unless applyDefaultStyle is called, since no setter takes a shadow.
   */
  private boolean shadow;
  private AnimationType animationType = AnimationType.NONE;

  public ToolTip setContentView(View view) {
    contentView = view;
    return this;
  }

  public ToolTip setColor(int color) {
    this.color = color;
    return this;
  }

  public ToolTip setAnimationType(AnimationType animationType) {
    this.animationType = animationType;
    return this;
  }

  /** White with a shadow, growing out of the view it points at. */
  public ToolTip applyDefaultStyle() {
    // Overrides any colour or animation set before; setters called after it still win.
    color = Color.WHITE;
    shadow = true;
    animationType = AnimationType.FROM_MASTER_VIEW;
    return this;
  }

  public View getContentView() {
    return contentView;
  }

  public int getColor() {
    return color;
  }

  public boolean hasShadow() {
    return shadow;
  }

  public AnimationType getAnimationType() {
    return animationType;
  }
}
