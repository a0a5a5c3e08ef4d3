package com.velrotor.reader.utilities;

import android.annotation.TargetApi;
import android.os.Handler;

import androidx.appcompat.app.o;

@TargetApi(21)
public class LUtils {

    protected o activity;
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked,
    };
    private static final int[] EMPTY_STATE_SET = {};
    private Handler handler = new Handler();

    private LUtils(o activity) {
        this.activity = activity;
    }

    public static LUtils newInstance(o activity) {
        return new LUtils(activity);
    }

}
