/*
 * A Callable run against a KioskActivity. Unless the "has_demo_catalog_been_downloaded" preference
 * is true, it requests demo provisionals for a demo title, taken from the kiosk config or else
 * from a string resource, and stores the first item in the activity's demoItem. The request is
 * subscribed and observed on the io scheduler and bound to the activity's lifecycle, and its
 * errors are dropped. call returns 0 in every case, without waiting for the request to finish.
 */
package com.velrotor.reader.ui;

import android.text.TextUtils;

import com.velrotor.reader.R;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;

import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

class KioskActivityClosure6 implements Callable<Integer> {

    final KioskActivity kioskActivity;

    KioskActivityClosure6(KioskActivity kioskActivity) {
        this.kioskActivity = kioskActivity;
    }

    @Override
    public Integer call() {
        // An interrupted thread skips all work.
        if (Thread.currentThread().isInterrupted()) {
            return 0;
        }

        if (!ReaderPreferenceUtilities.getBoolean("has_demo_catalog_been_downloaded", false)) {
            final String demoTitle = kioskActivity.kioskConfig.optString("demo_title", kioskActivity.appResources.getString(R.string.demo_title));
            // An empty title skips the request, so demoItem is not set.
            if (!TextUtils.isEmpty(demoTitle)) {
                kioskActivity.provisionalRepository.getDemoProvisionals(demoTitle).compose(kioskActivity.bindToLifecycle()).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(catalog -> {
                    List<ProvisionalKt.ProvisionalItem> provisionalItems = catalog.getProvisionalItems();
                    if (provisionalItems.size() > 0) {
                        // An empty catalog leaves demoItem unchanged; this write runs on an io
                        // thread.
                        kioskActivity.demoItem = provisionalItems.get(0);
                    }
                }, e -> {
                    // Errors are ignored
                });
            }
        }

        return 0;
    }
}
