/*
 * A plain drawer item that behaves like the base layout but replaces any XML title with the
 * my-publications string resource.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.util.AttributeSet;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

public class NavDrawerItemLibrary extends NavDrawerItemLayout {
	public NavDrawerItemLibrary(Context context, AttributeSet attrs) {
		super(context, attrs);

		setTitle(ResourcesUtilities.getString(R.string.navdrawer_item_my_publications));
	}
}
