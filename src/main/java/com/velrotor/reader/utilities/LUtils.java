/*
 * Wraps one activity together with a Handler on the creating thread's looper and checked and empty
 * state sets; newInstance creates a new instance on each call.
 */
package com.velrotor.reader.utilities;

import android.annotation.TargetApi;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

@TargetApi(21)
public class LUtils {

    protected AppCompatActivity activity;
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked,
    };
    private static final int[] EMPTY_STATE_SET = {};
    private Handler handler = new Handler();

    private LUtils(AppCompatActivity activity) {
        this.activity = activity;
    }

    public static LUtils newInstance(AppCompatActivity activity) {
        return new LUtils(activity);
    }

}
