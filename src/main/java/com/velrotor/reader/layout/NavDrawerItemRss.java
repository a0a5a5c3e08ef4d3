/*
 * A drawer item whose validation requirement comes from the rss_should_validate resource rather
 * than the layout. It loads the activity named by its class attribute by reflection and starts it
 * as the root of a cleared new task with a no-animation ActivityOptions bundle, falling back to a
 * plain start if ActivityOptions cannot be loaded.
 */
package com.velrotor.reader.layout;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.VolatileResources;

public class NavDrawerItemRss extends NavDrawerItemLayout {
	private static final String TAG = "NavDrawerItemRss";

	public NavDrawerItemRss(Context context, AttributeSet attrs) {
		super(context, attrs);

		VolatileResources volatileResources = Application.getVolatileResources();

		// This replaces the layout's validate value, but availableOffline was already derived from
		// the attribute in the base constructor and is not recomputed.
		setValidate(volatileResources.getBoolean(R.bool.rss_should_validate));
	}

	@Override
	protected void launch() {
        if (activityClassName == null || activityClassName.length() <= 0) {
            return;
        }
		try {
			// A class name that cannot be loaded is only logged, and nothing starts.
			Class<?> rssClass = Class.forName(activityClassName);
            Intent intent = new Intent(getContext(), rssClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            // Unlike the other items, this adds the id extra even when it is null.
            intent.putExtra("extra_nav_drawer_item_id", getItemId());

            try {
                // Do not animate
                ActivityOptions options = ActivityOptions.makeCustomAnimation(activity, 0, 0);
                Bundle bundle = options.toBundle();
                activity.startActivityForResult(intent, requestCode, bundle);
            } catch (NoClassDefFoundError e) {
                // Start without the options bundle
                activity.startActivityForResult(intent, requestCode);
            }
            activity.overridePendingTransition(0, 0);
		} catch (ClassNotFoundException e) {
			L.error(TAG, e.getMessage(), e);
		}
	}
}
