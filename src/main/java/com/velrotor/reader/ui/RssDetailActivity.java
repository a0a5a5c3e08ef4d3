/*
 * Shows a swipeable, full-screen pager of RSS items, one RssDetailFragment per page, starting at
 * the page whose guid came with the intent or at the position saved on recreation. Toolbar
 * buttons, key presses and back presses reach the page fragments through the adapter's registered
 * fragments, looked up by the pager's current item. Item views are tracked on page change, on
 * start, on the first page of a fresh launch and whenever the screen turns back on. The screen
 * receiver is registered at the end of onCreate and unregistered in onDestroy, so the two must
 * stay paired.
 */
package com.velrotor.reader.ui;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.adapters.RegisteringFragmentStatePagerAdapter;
import com.velrotor.reader.adapters.RssPagerAdapter;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.fragments.RssDetailFragment;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.view.HackyViewPager;
import com.velrotor.reader.view.animation.DepthPageTransformer;
import com.velrotor.reader.view.animation.ZoomOutPageTransformer;

import java.util.ArrayList;

public class RssDetailActivity extends BaseActivity {
    private static final String TAG = "RssDetailActivity";

    /**
     * Holds only the fragments it has registered, so a lookup by position may return null for
     * pages not currently created.
     */
    private RegisteringFragmentStatePagerAdapter pagerAdapter;
    private ArrayList<FullRSS> rssList;
    private String trackingSource;
    private HackyViewPager pager;

    /**
     * Last page that was tracked; starts at -1 so the first real selection always differs from it.
     */
    private int currentPosition = -1;
    private Bundle savedState;

    private BroadcastReceiver screenReceiver;

    /**
     * True only when the theme exists, resolves the attribute and its data is non-zero; a missing
     * attribute counts as not floating.
     */
    private boolean isFloatingWindow() {
        final Resources.Theme theme = getTheme();
        final TypedValue value = new TypedValue();
        return theme != null && theme.resolveAttribute(R.attr.isFloatingWindow, value, true) && value.data != 0;
    }


    @Override
    protected int getNavigationIconRes() {
        // A floating window gets a close icon instead of a back arrow.
        if (isFloatingWindow()) {
            return R.drawable.ic_close_white_24dp;
        }
        return R.drawable.ic_arrow_back;
    }


    public void share() {
        // Shares from the visible page only; nothing happens if its fragment is not registered
        // yet.
        RssDetailFragment rdf = (RssDetailFragment) pagerAdapter.getRegisteredFragment(pager.getCurrentItem());
        if (rdf != null) {
            rdf.share();
        }
    }


    private void trackRss(int position) {
        FullRSS rss = rssList.get(position);
        TrackingUtilities.instance.trackRSS(rss);
    }

    public BroadcastReceiver createScreenReceiver() {
        // Only ACTION_SCREEN_ON triggers tracking of the visible item; ACTION_SCREEN_OFF is also
        // in the filter but is ignored here.
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    trackRss(pager.getCurrentItem());
                }
            }
        };
    }


    /**
     * Applies the zoom step to every registered fragment, not only the visible one, so
     * neighbouring pages already match when swiped to.
     */
    public void changeTextSize(int change) {
        SparseArray<Fragment> fragments = pagerAdapter.getRegisteredFragments();
        // SparseArray indices are not positions, so each fragment is fetched through keyAt(i).
        for (int i = 0; i < fragments.size(); i++) {
            RssDetailFragment rdf = (RssDetailFragment) fragments.get(fragments.keyAt(i));
            if (rdf != null) {
                rdf.adjustTextZoom(change);
            }
        }
    }


    @Override
    public void onBackPressed() {
        RssDetailFragment detailFragment = (RssDetailFragment) this.pagerAdapter.getRegisteredFragment(this.pager.getCurrentItem());
        // The page's web view gets the first chance to go back; the activity closes only when
        // there is no fragment or it has no history to go back to.
        if (detailFragment == null || !detailFragment.goBackInWebView()) {
            super.onBackPressed();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field so later steps in onCreate can tell a fresh launch from a restore.
        savedState = savedInstanceState;
        L.info(TAG, "RssDetailActivity onCreate started");
        setContentView(R.layout.activity_detail_rss);
        final Toolbar toolbar = setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            ImageView smaller = (ImageView) toolbar.findViewById(R.id.rss_smaller_text);
            ImageView share = (ImageView) toolbar.findViewById(R.id.rss_share);
            ImageView bigger = (ImageView) toolbar.findViewById(R.id.rss_bigger_text);

            if (smaller != null) {
                smaller.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeTextSize(-10);
                    }
                });
            }

            if (bigger != null) {
                bigger.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeTextSize(10);
                    }
                });
            }

            if (share != null) {
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        share();
                    }
                });
                // The share button keeps its listener but is hidden when the resource disables
                // sharing.
                if (!appResources.getBoolean(R.bool.enable_rss_sharing)) {
                    share.setVisibility(View.GONE);
                }
            }
        }

        Application.getAppContext();

        screenReceiver = createScreenReceiver();

        // Both extras are read from the intent or from the saved state, so the list survives
        // recreation.
        rssList = (ArrayList<FullRSS>) ActivityUtility.getExtra(getIntent(), savedInstanceState, "extra_rss_list");
        trackingSource = (String) ActivityUtility.getExtra(getIntent(), savedInstanceState, "tracking_source");

        pager = (HackyViewPager) findViewById(R.id.rss_pager);

        // Page transformers
        if (!isFloatingWindow() && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            // ViewPager keeps a single transformer, so if both flags are set the depth transformer
            // set below replaces the zoom-out one.
            if (appResources.getBoolean(R.bool.rss_zoom_out_animation)) {
                pager.setPageTransformer(true, new ZoomOutPageTransformer());
            }
            if (appResources.getBoolean(R.bool.rss_depth_animation)) {
                pager.setPageTransformer(true, new DepthPageTransformer());
            }

            if (appResources.getBoolean(R.bool.rss_display_page_gap) && appResources.getBoolean(R.bool.large_layout)) {
                // Page gap that displays what is behind the pager
                final int pageGap = (int) appResources.getDimension(R.dimen.rss_horizontal_page_margin);
                pager.setPageMargin(pageGap);

                final int xPadding = (int) appResources.getDimension(R.dimen.rss_horizontal_page_padding);
                // Turning off clipping with horizontal padding lets the edges of the neighbouring
                // pages show inside the padding, separated by the page margin.
                pager.setClipToPadding(false);
                pager.setPadding(xPadding, 0, xPadding, 0);
            }
        } else {
            // Floating windows and older devices get no animation and an opaque white background
            // instead.
            pager.setBackgroundColor(appResources.getColor(R.color.white));
        }

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //not implemented
            }
            @Override
            public void onPageSelected(int pos) {
                // Skips tracking when the selected page is the one already tracked, such as the
                // start page set during onCreate.
                if (currentPosition != pos) {
                    trackRss(pos);
                    currentPosition = pos;
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                //not implemented
            }
        });

        // Fullscreen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Not touch modal together with watching outside touches makes taps outside the window
        // arrive as ACTION_OUTSIDE, which onTouchEvent turns into a back press.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        int showPage = 0;
        if (savedState != null) {
            // On restore the saved position wins and the guid is not looked up again.
            showPage = savedState.getInt("extra_position", 0);
        } else {
            String guid = getIntent().getStringExtra("extra_rss_guid");
            // Picks the first item whose guid equals the extra; with no match the pager opens at
            // page 0.
            for (int i = 0; i < rssList.size(); i++) {
                if (rssList.get(i).getGuid().equals(guid)) {
                    showPage = i;
                    break;
                }
            }

            if (showPage >= 0) {
                // Called before setAdapter below so the start page is in place when the adapter is
                // attached.
                pager.setCurrentItemWhenAdapterIsNull(showPage);
            }
        }

        pagerAdapter = new RssPagerAdapter(getSupportFragmentManager(), rssList);

        pager.setAdapter(pagerAdapter);

        // Only a fresh launch at page 0 is tracked here; other start pages are not tracked in this
        // step.
        if (savedState == null && showPage == 0) {
            trackRss(showPage);
        }

        // Matches currentPosition to the start page so a later onPageSelected for that same page
        // is not tracked twice.
        currentPosition = showPage;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Must be balanced by the unregisterReceiver call in onDestroy.
        registerReceiver(screenReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(screenReceiver);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Switches on the event's key code, which normally equals the keyCode argument.
        int eventAction = event.getKeyCode();

        switch (eventAction) {

            case KeyEvent.KEYCODE_MINUS:
                // Minus enlarges the text by 10 and slash shrinks it by 10, the reverse of the
                // toolbar's smaller and bigger buttons.
                changeTextSize(10);
                return true;
            case KeyEvent.KEYCODE_SLASH:
                changeTextSize(-10);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // ViewPager clamps the index, so pressing left on the first page or right on the
                // last one stays put but still consumes the key.
                pager.setCurrentItem(pager.getCurrentItem() - 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackingUtilities.instance.trackScreenOpening("RSS");
        // Uses the framework action bar, not the support one; when present, both it and the status
        // bar are hidden.
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            // Fullscreen
            pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            actionBar.hide();
        }
        L.info(TAG, "onResume done");
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back as "extra_position" in onCreate to reopen the same page.
        outState.putInt("extra_position", pager.getCurrentItem());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tracks the visible item on every start, including returns from the background.
        trackRss(pager.getCurrentItem());
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only reached for outside touches because of the window flags set in onCreate.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            onBackPressed();
            return true;
        }
        return super.onTouchEvent(event);
    }


    @Override
    public void onUserInteraction() {
        TrackingUtilities.EngagementDurationHandler engagementDurationHandler = TrackingUtilities.instance.getEngagementHandler();
        // Each interaction resumes engagement timing, if a handler exists.
        if (engagementDurationHandler != null) {
            engagementDurationHandler.resume();
        }
    }
}
