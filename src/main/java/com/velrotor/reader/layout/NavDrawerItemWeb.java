/*
 * Base for drawer items that open a URL. Subclasses or setters fill in url, fallbackUrl, the
 * titles and the web-view flags; launch either passes all of them to WebActivity's in-app browser
 * or simply opens url, and then reports the screen opening for tracking.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.WebActivity;
import com.velrotor.reader.utilities.TrackingUtilities;

public class NavDrawerItemWeb extends NavDrawerItemLayout {
	/**
	 * tracking is the screen name reported on launch; webTitle is the title shown by the web
	 * activity, separate from the drawer title.
	 */
	protected String url, fallbackUrl, tracking, webTitle;
	protected boolean useInternalBrowser, webViewHandlesLinks, forceUseWebView;

	public NavDrawerItemWeb(Context context, AttributeSet attrs) {
		super(context, attrs);

        // For NavDrawerItemWebLink, the base constructor's setTitle call has already copied the
        // XML title into webTitle; otherwise it is null here and falls back to the app name until
        // a subclass overwrites it.
        if (webTitle == null) {
            webTitle = Application.getVolatileResources().getString(R.string.app_name);
        }
	}

    @Override
    public void launch() {
        // Only the in-app path uses fallbackUrl, webTitle and the web-view flags.
        if (useInternalBrowser) {
            WebActivity.startWebActivity(activity, url, fallbackUrl, webTitle, webViewHandlesLinks, forceUseWebView);
        } else {
            WebActivity.openUrl(activity, url);
        }
        trackClick();
    }

    protected void trackClick() {
        // An explicit tracking name wins; otherwise the drawer title is used, and nothing is
        // tracked if both are missing.
        if (tracking != null) {
            TrackingUtilities.INSTANCE.trackScreenOpening(tracking);
        } else if (!TextUtils.isEmpty(title)) {
            TrackingUtilities.INSTANCE.trackScreenOpening(title);
        }
    }

	public void setFallbackUrl(String fallbackUrl) {
		this.fallbackUrl = fallbackUrl;
	}

	public void setForceUseWebView(boolean forceUseWebView) {
		this.forceUseWebView = forceUseWebView;
	}

	public void setTracking(String tracking) {
		this.tracking = tracking;
	}

	public void setUrl(String url) {
			this.url = url;
	}

	public void setUseInternalBrowser(boolean useInternalBrowser) {
		this.useInternalBrowser = useInternalBrowser;
	}

	public void setWebTitle(String webTitle) {
		this.webTitle = webTitle;
	}

	public void setWebViewHandlesLinks(boolean webViewHandlesLinks) {
		this.webViewHandlesLinks = webViewHandlesLinks;
	}
}
