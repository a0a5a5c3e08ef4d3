/*
 * A drawer item that starts its configured activity on top of the current task, with a
 * slide-in-from-the-left animation. It loads the class by name and starts it without the options
 * bundle when ActivityOptions cannot be loaded.
 */
package com.velrotor.reader.layout;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;

import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.L;

public class NavDrawerItemSlideIn extends NavDrawerItemLayout {
	private static final String TAG = "NavDrawerItemSlideIn";

	public NavDrawerItemSlideIn(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void launch() {
        if (activityClassName == null || activityClassName.length() <= 0) {
            return;
        }

        try {
            // An unknown class name is logged and the click does nothing.
            Class<?> tempClass = Class.forName(activityClassName);
            Intent intent = new Intent(getContext(), tempClass);
            intent.putExtra("extra_nav_drawer_item_id", getItemId());

            try {
                // Slide in from the left
                ActivityOptions options = ActivityOptions.makeCustomAnimation(activity, R.anim.slide_in_left, R.anim.slide_out_left);
                Bundle bundle = options.toBundle();
                // No overridePendingTransition follows, so the slide animation from the bundle is
                // kept.
                activity.startActivityForResult(intent, requestCode, bundle);
            } catch (NoClassDefFoundError e) {
                // Start without the options bundle
                activity.startActivityForResult(intent, requestCode);
            }
        } catch (ClassNotFoundException e) {
            L.error(TAG, e.getMessage(), e);
        }
	}
}
