/*
 * Shows a grid of publication titles, with the column count chosen from device type and
 * orientation in onCreate. onCreateView inflates the grid, sets up the adapter with whatever is
 * already in provisionals, and starts loading. loadTitles fetches the requested titles on an IO
 * thread and keeps each title's provisional item. It orders them newest first or by a configured
 * title order, then refills the shared provisionals list and rebuilds the adapter on the main
 * thread. The subscription is bound to the fragment's lifecycle.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.model.TitleItem;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.Screen;
import com.velrotor.reader.base.utils.UserConfig;
import com.velrotor.reader.base.utils.VolatileResources;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class KioskTitleFragment extends KioskGridFragment implements KioskFragment, NotifyKioskContent {
  private static final String TAG = "KioskTitleFragment";
  private VolatileResources resources;

  public static KioskTitleFragment newInstance(Bundle arguments) {
    KioskTitleFragment fragment = new KioskTitleFragment();
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    resources = Application.getVolatileResources();

    // Four integer resources cover tablet or phone in landscape or portrait; the span count is
    // read once here at creation.
    if (Screen.isTablet()) {
      spanCount = Screen.isLandscape() ? resources.getInteger(R.integer.title_grid_span_tablet_landscape) : resources.getInteger(R.integer.title_grid_span_tablet_portrait);
    } else {
      spanCount = Screen.isLandscape() ? resources.getInteger(R.integer.title_grid_span_phone_landscape) : resources.getInteger(R.integer.title_grid_span_phone_portrait);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.kiosk_grid_fragment, container, false);
    initViews(view);

    // The adapter is set up before any data arrives; loadTitles calls setupAdapter again once
    // provisionals has been refilled.
    setupAdapter();

    loadTitles();

    return view;
  }

  protected void loadTitles() {
    kioskRepository
        .fetchTitles(Arrays.asList(titles))
        .compose(bindToLifecycle())
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(titlesReady -> {
            List<ProvisionalKt.ProvisionalItem> titleList = new ArrayList<>();
            for (TitleItem titleItem : titlesReady.getTitles()) {
              // Titles without a provisional item are skipped, so the grid can hold fewer cells
              // than titles requested.
              if (titleItem.getProvisional() != null) {
                titleList.add(titleItem.getProvisional());
              }
            }
            // The config entry takes precedence, and the boolean resource serves only as its
            // default.
            if (config.optBoolean("title_sort_newest_first", resources.getBoolean(R.bool.title_sort_newest_first))) {
              // Comparing rhs to lhs reverses the natural order, so later publication dates come
              // first.
              Collections.sort(titleList, (lhs, rhs) -> rhs.getPublicationDate().compareTo(lhs.getPublicationDate()));
            } else {
              // Sort by position of "customer/folderId" in the configured title order
              String[] titleSortOrder = titles;
              // If this fragment was given no titles, the user's configured title list supplies
              // the order instead.
              if ((titleSortOrder == null) || (titleSortOrder.length == 0)) {
                titleSortOrder = UserConfig.getTitles();
              }
              final List<String> titleOrder = Arrays.asList(titleSortOrder);
              Collections.sort(titleList, (lhs, rhs) -> {
                // A key missing from the order gets -1 and sorts ahead of every listed title. With
                // order ["a/1", "b/2"], b/2 gets 1 and a/1 gets 0, so a/1 is placed first.
                int lhsSortIndex = titleOrder.indexOf(lhs.getCustomer() + "/" + lhs.getFolderId());
                int rhsSortIndex = titleOrder.indexOf(rhs.getCustomer() + "/" + rhs.getFolderId());
                return lhsSortIndex - rhsSortIndex;
              });
            }

            // The shared list is cleared and refilled in place, then the adapter is rebuilt so the
            // grid shows the new order.
            provisionals.clear();
            provisionals.addAll(titleList);
            setupAdapter();
          },
            e -> L.error(TAG, "IOException: " + e.getMessage(), e));
  }

  @Override
  public String getTitle() {
    return "";
  }
}
