/*
 * A web drawer item that reads its help URL, fallback URL and titles from volatile resources, and
 * ignores attempts to replace the URL with an empty one.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

public class NavDrawerItemHelp extends NavDrawerItemWeb {
	public NavDrawerItemHelp(Context context, AttributeSet attrs) {
		super(context, attrs);

		VolatileResources volatileResources = Application.getVolatileResources();

		this.url = volatileResources.getString(R.string.help_url);

		this.fallbackUrl = volatileResources.getString(R.string.help_fallback_url);
		// Offline availability is kept only if the layout allowed it and the fallback is a local
		// URL, so the page can still load without a network.
		this.availableOffline = availableOffline && ResourcesUtilities.isLocalUrl(fallbackUrl);

		this.webTitle = volatileResources.getString(R.string.help);

		setTitle(volatileResources.getString(R.string.navdrawer_item_help));
		tracking = "Help";
	}

    @Override
    public void setUrl(final String url) {
        // A null or empty value keeps the resource URL instead of blanking it.
        if (!TextUtils.isEmpty(url)) {
            this.url = url;
        }
    }
}
