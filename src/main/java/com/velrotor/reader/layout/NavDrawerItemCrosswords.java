/*
 * A web drawer item configured from volatile resources: its URL and title come from the crosswords
 * strings, and it is set up to use the in-app web view, which handles links itself. Launching goes
 * through CrosswordsWebActivity rather than the base WebActivity and then records the click.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.util.AttributeSet;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.ui.CrosswordsWebActivity;

public class NavDrawerItemCrosswords extends NavDrawerItemWeb {
	public NavDrawerItemCrosswords(Context context, AttributeSet attrs) {
		super(context, attrs);

		VolatileResources volatileResources = Application.getVolatileResources();

		this.url = volatileResources.getString(R.string.crosswords_url);
		this.webTitle = volatileResources.getString(R.string.crosswords_title);

		setTitle(webTitle);
		// trackClick prefers this fixed name over the drawer title.
		tracking = "Crosswords";
		useInternalBrowser = true;
		forceUseWebView = true;
		webViewHandlesLinks = true;
	}

    @Override
    public void launch() {
        CrosswordsWebActivity.launch(activity, url, fallbackUrl, webTitle, webViewHandlesLinks, forceUseWebView);
        trackClick();
    }
}
