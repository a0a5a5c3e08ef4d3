package com.velrotor.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * An overlay that shows ToolTipViews pointing at views elsewhere on the screen.
 */
public class ToolTipRelativeLayout extends RelativeLayout {

  public ToolTipRelativeLayout(Context context) {
    super(context);
  }

  public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** Shows the tool tip below the anchor; the callback hears when it is gone. */
  public ToolTipView showToolTipForView(ToolTip toolTip, android.view.View anchor, ToolTipView.ViewGoneCallback callback) {
    ToolTipView toolTipView = new ToolTipView(getContext(), toolTip, anchor);
    toolTipView.setViewGoneCallback(callback);
    // Added last, so it draws above the other children. The view places itself against the anchor
    // in onLayout, so these params only size it.
    addView(toolTipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    return toolTipView;
  }
}
