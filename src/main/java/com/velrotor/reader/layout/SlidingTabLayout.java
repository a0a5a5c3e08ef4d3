/*
 * Builds one tab view per adapter page inside a TabStrip child and keeps it in step with a
 * ViewPager. setViewPager registers internalListener, which on each scroll moves the strip's
 * underline, scrolls the row to keep the tab centered, reports the combined offset and relays
 * every event to the outside page change listener. Titles come from the tab adapter if set, else
 * from the pager's adapter. Tabs are rebuilt only in setViewPager and setTabAdapter, so
 * setCustomTabView must come before them.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs, one per page of a ViewPager, that scrolls with the pager and underlines the
 * selected tab. The tab titles come from the tab adapter (by default the pager's adapter).
 */
public class SlidingTabLayout extends HorizontalScrollView {

  /**
   * Receives the pager position plus the fraction scrolled toward the next page, for example 2.4
   * while page 2 is 40 percent of the way to page 3.
   */
  public interface SlidingTabLayoutPageOffsetListener {
    void onPageOffsetChanged(float offset);
  }

  private final TabStrip tabStrip;
  /**
   * Zero means a built-in TextView tab; otherwise this layout is inflated for each tab and its
   * title view is found by tabViewTextViewId.
   */
  private int tabViewLayoutId;
  private int tabViewTextViewId;
  private ViewPager viewPager;
  private PagerAdapter tabAdapter;
  private ViewPager.OnPageChangeListener pageChangeListener;
  private SlidingTabLayoutPageOffsetListener pageOffsetListener;

  public SlidingTabLayout(Context context) {
    this(context, null);
  }

  public SlidingTabLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    setHorizontalScrollBarEnabled(false);
    setFillViewport(true);
    tabStrip = new TabStrip(context);
    addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
  }

  public void setCustomTabView(int layoutResId, int textViewId) {
    tabViewLayoutId = layoutResId;
    tabViewTextViewId = textViewId;
  }

  /**
   * A tab's underline color is colors[position % length], so three colors repeat over tabs 0, 1,
   * 2, 0 and so on; an empty array hides the underline.
   */
  public void setSelectedIndicatorColors(int... colors) {
    tabStrip.colors = colors;
    tabStrip.invalidate();
  }

  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
    pageChangeListener = listener;
  }

  public void setPageOffsetListener(SlidingTabLayoutPageOffsetListener listener) {
    pageOffsetListener = listener;
  }

  public void setViewPager(ViewPager viewPager) {
    // Detaches from the old pager so it stops driving this layout; internalListener is already set
    // here because field initializers run before the constructor body.
    if (this.viewPager != null) {
      this.viewPager.removeOnPageChangeListener(internalListener);
    }
    this.viewPager = viewPager;
    if (viewPager != null) {
      viewPager.addOnPageChangeListener(internalListener);
    }
    populateTabStrip();
  }

  public void setTabAdapter(PagerAdapter adapter) {
    tabAdapter = adapter;
    populateTabStrip();
  }

  private void populateTabStrip() {
    tabStrip.removeAllViews();
    PagerAdapter adapter = tabAdapter != null ? tabAdapter : viewPager != null ? viewPager.getAdapter() : null;
    if (adapter == null) {
      return;
    }
    for (int i = 0; i < adapter.getCount(); i++) {
      View tabView;
      TextView titleView;
      if (tabViewLayoutId != 0) {
        tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
        // If the custom layout lacks that id, titleView is null and the tab keeps whatever text
        // its layout has.
        titleView = tabView.findViewById(tabViewTextViewId);
      } else {
        titleView = new TextView(getContext());
        titleView.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        titleView.setPadding(padding, padding, padding, padding);
        tabView = titleView;
      }
      if (titleView != null) {
        titleView.setText(adapter.getPageTitle(i));
      }
      // Copied into a final local so each click lambda keeps its own page index.
      final int position = i;
      tabView.setOnClickListener(v -> {
        if (viewPager != null) {
          viewPager.setCurrentItem(position);
        }
      });
      tabStrip.addView(tabView);
    }
    if (viewPager != null) {
      // Puts the underline on the pager's current page at once, with no partial offset.
      tabStrip.onPositionChanged(viewPager.getCurrentItem(), 0f);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (viewPager != null) {
      scrollToTab(viewPager.getCurrentItem(), 0);
    }
  }

  private void scrollToTab(int position, float offset) {
    View tab = tabStrip.getChildAt(position);
    if (tab == null) {
      return;
    }
    // Centers the tab, shifted by the scroll fraction: a tab at left 300, width 100, in a 400 wide
    // view at offset 0.5 gives 300 + 50 - 150 = 200; negative targets clamp to 0.
    int target = tab.getLeft() + (int) (offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2;
    scrollTo(Math.max(target, 0), 0);
  }

  private final ViewPager.OnPageChangeListener internalListener = new ViewPager.OnPageChangeListener() {
    private int scrollState;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      tabStrip.onPositionChanged(position, positionOffset);
      scrollToTab(position, positionOffset);
      if (pageOffsetListener != null) {
        pageOffsetListener.onPageOffsetChanged(position + positionOffset);
      }
      if (pageChangeListener != null) {
        pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
      }
    }

    @Override
    public void onPageSelected(int position) {
      // During a drag or settle onPageScrolled already moves the underline, so only a selection
      // made while idle makes it jump here.
      if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
        tabStrip.onPositionChanged(position, 0f);
        scrollToTab(position, 0);
        if (pageOffsetListener != null) {
          pageOffsetListener.onPageOffsetChanged(position);
        }
      }
      // Marks only the tab at position as selected, so tab backgrounds or text colors can follow
      // their selected state.
      for (int i = 0; i < tabStrip.getChildCount(); i++) {
        tabStrip.getChildAt(i).setSelected(i == position);
      }
      if (pageChangeListener != null) {
        pageChangeListener.onPageSelected(position);
      }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
      // Kept so onPageSelected can tell whether scroll callbacks are already following the move.
      scrollState = state;
      if (pageChangeListener != null) {
        pageChangeListener.onPageScrollStateChanged(state);
      }
    }
  };

  /** The row of tab views; draws a line under the selected tab, sliding between tabs while the pager scrolls. */
  private static class TabStrip extends LinearLayout {
    private final Paint paint = new Paint();
    private final int indicatorHeight;
    int[] colors = {0xFF33B5E5};
    private int selectedPosition;
    private float selectionOffset;

    TabStrip(Context context) {
      super(context);
      // LinearLayout skips onDraw by default; without this the underline would never be drawn.
      setWillNotDraw(false);
      indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources().getDisplayMetrics());
    }

    void onPositionChanged(int position, float offset) {
      selectedPosition = position;
      selectionOffset = offset;
      invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      View selected = getChildAt(selectedPosition);
      if (selected == null || colors.length == 0) {
        return;
      }
      int left = selected.getLeft();
      int right = selected.getRight();
      View next = getChildAt(selectedPosition + 1);
      // Interpolates toward the next tab: offset 0.25 from a tab spanning 0..100 to one spanning
      // 100..250 gives left 25 and right 137.
      if (selectionOffset > 0f && next != null) {
        left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
        right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
      }
      paint.setColor(colors[selectedPosition % colors.length]);
      canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), paint);
    }
  }
}
