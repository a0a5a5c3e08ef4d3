/*
 * A drawer item whose visibility is set once, at construction, from the archive_search boolean
 * resource. When launched, it opens ArchiveSearchActivity as the root of a fresh task, passes the
 * item id when there is one, and suppresses the transition animation.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.velrotor.reader.Application;
import com.velrotor.reader.ArchiveSearchActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.VolatileResources;

public class NavDrawerItemArchiveSearch extends NavDrawerItemLayout {
	public NavDrawerItemArchiveSearch(Context context, AttributeSet attrs) {
		super(context, attrs);

		VolatileResources volatileResources = Application.getVolatileResources();

		// Visibility is only decided here, so a later change to the resource does not show or hide
		// an item that already exists.
		if (!volatileResources.getBoolean(R.bool.archive_search)) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
		}
	}

    @Override
	public void launch() {
        Intent intent = new Intent(getContext(), ArchiveSearchActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the target task first, so the search screen
        // becomes its only activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        if (getItemId() != null) {
            intent.putExtra("extra_nav_drawer_item_id", getItemId());
        }
        activity.startActivity(intent);
        // Do not animate
        activity.overridePendingTransition(0, 0);
	}
}
