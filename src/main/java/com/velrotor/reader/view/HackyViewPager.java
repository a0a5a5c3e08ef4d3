package com.velrotor.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/** A ViewPager that ignores the "pointerIndex out of range" errors zoomable pages cause with several fingers. */
public class HackyViewPager extends ViewPager {
  /**
   * -1 means no item waits for an adapter.
   */
  private int pendingItem = -1;

  public HackyViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Swallowed so a stray multi-finger event from a zoomable page does not crash. The event is
    // then neither intercepted nor handled.
    try {
      return super.onInterceptTouchEvent(ev);
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    try {
      return super.onTouchEvent(ev);
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  /** Shows the item once an adapter is set (now, when there is one). */
  public void setCurrentItemWhenAdapterIsNull(int item) {
    if (getAdapter() == null) {
      pendingItem = item;
    } else {
      setCurrentItem(item);
    }
  }

  @Override
  public void setAdapter(PagerAdapter adapter) {
    super.setAdapter(adapter);
    // A null adapter keeps the item waiting for the next adapter.
    if (adapter != null && pendingItem >= 0) {
      setCurrentItem(pendingItem);
    }
  }

  /** The item asked for before the adapter came wins over the first one its owner then shows (the kiosk's saved tab). */
  @Override
  public void setCurrentItem(int item, boolean smoothScroll) {
    // Only a two-argument call made once an adapter is present takes the waiting item, and only
    // once: pendingItem goes back to -1.
    if (pendingItem >= 0 && getAdapter() != null) {
      item = pendingItem;
      pendingItem = -1;
    }
    super.setCurrentItem(item, smoothScroll);
  }
}
