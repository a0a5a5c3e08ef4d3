/*
 * A web drawer item for the info page. Its URL is either built from the url_info_view template,
 * with common parameters and the URL-encoded privacy-policy title and link filled in, or read
 * directly from info_url. updateFallbackUrl recomputes offline availability and, for generic
 * info-view URLs, uses a cached local HTML copy as the fallback; it runs again whenever the URL or
 * the fallback changes. A launch can also download info_url in the background into that cache, so
 * that a later offline launch has a page to show.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.exception.HttpException;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.Replace;
import com.velrotor.reader.base.utils.Utils;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

public class NavDrawerItemInfo extends NavDrawerItemWeb {
	private static final String TAG = "NavDrawerItemInfo";

    public NavDrawerItemInfo(Context context, AttributeSet attrs) {
        super(context, attrs);

        VolatileResources volatileResources = Application.getVolatileResources();

        // Uri.encode stops spaces and reserved characters in the privacy-policy values from
        // breaking the generated URL.
        if (volatileResources.getBoolean(R.bool.use_generic_info_view)) {
            Replace replace = Replace.ofResource(R.string.url_info_view);
            URLHelper.addCommonParameters(replace);
            replace.put("PRIVACY_POLICY_TEXT", Uri.encode(volatileResources.getString(R.string.privacy_policy_title)));
            replace.put("PRIVACY_POLICY_URL", Uri.encode(volatileResources.getString(R.string.privacy_policy_url)));
            url = replace.getResult().toString();
        } else {
            this.url = volatileResources.getString(R.string.info_url);
        }

        this.fallbackUrl = volatileResources.getString(R.string.info_fallback_url);
        updateFallbackUrl();

        webTitle = volatileResources.getString(R.string.info);

        setTitle(volatileResources.getString(R.string.navdrawer_item_info));
        tracking = "Info";
    }

	protected void updateFallbackUrl() {
		// The layout flag is combined with whether either URL is local; once false it becomes true
		// again only through the cached-file branch below.
		this.availableOffline = availableOffline && (ResourcesUtilities.isLocalUrl(url) || ResourcesUtilities.isLocalUrl(fallbackUrl));

		// Use the cached local file as fallback if there is one
		if (this.url.startsWith(Application.getVolatileResources().getString(R.string.url_info_view_host_path))) {
			String info_html = Application.getVolatileResources().getString(R.string.local_url_info_html);
			if (Storage.getInstance().fileExists(info_html)) {
				File info_html_file = Storage.getInstance().getFile(info_html);
				L.debug(TAG, "We have cached info.html, so set it as fallback: " + info_html_file.getAbsolutePath());
				this.fallbackUrl = "file://" + info_html_file.getAbsolutePath();
				this.availableOffline = true;
			}
			// Generic info-view pages are forced into the in-app web view with link handling,
			// whether or not a cached file exists.
			webViewHandlesLinks = true;
			forceUseWebView = true;
		}
	}

    @Override
    public void setUrl(String url) {
		super.setUrl(url);
		// Running this again after super.setUrl keeps the fallback and the offline flag in step
		// with the new URL.
		updateFallbackUrl();
    }

	@Override
	public void setFallbackUrl(final String fallbackUrl) {
		super.setFallbackUrl(fallbackUrl);
		updateFallbackUrl();
	}

	@Override
	public void launch() {
		super.launch();
		// The page is opened first; the download then runs on AsyncTask's serial executor, not on
		// the UI thread.
		if (Application.getVolatileResources().getBoolean(R.bool.should_cache_info_html_for_offline_viewing)) {
			// Cache Info view.html in the background for offline viewing
			AsyncTask.execute(new Runnable() {
				@Override public void run() {
					NavDrawerItemInfo.this.cacheInfoHtml();
				}
			});
		}
	}

	/**
	 * Downloads info_url itself, not the url field, which may be template-built, and saves it to
	 * the local info HTML path. The URL is prepared by URLHelper and checked for validity first. A
	 * 404 deletes the cached copy so it is no longer offered as fallback, other HTTP errors are
	 * ignored, and I/O errors are only logged.
	 */
	private void cacheInfoHtml() {
		String url = Application.getVolatileResources().getString(R.string.info_url);
		url = URLHelper.prepareUrl(url);
		if (URLHelper.isValidUrl(url)) {
			Storage storage = Storage.getInstance();
			String local_url_info_html = Application.getVolatileResources().getString(R.string.local_url_info_html);
			L.debug(TAG, "Downloading info view html from url: " + url);
			InputStream inputStream = null;
			Response response = null;
			try {
				response = URLHelper.getResponse(url);
				inputStream = response.body().byteStream();
				storage.saveStream(inputStream, local_url_info_html);
			} catch (HttpException e) {
				if (e.getStatusCode() == 404) {
					storage.deleteFile(local_url_info_html);
				}
			} catch (IOException e) {
				L.error(TAG, e.getMessage(), e);
			} finally {
				// These close on every path; either may still be null if getResponse threw.
				Utils.closeQuietly(inputStream);
				Utils.closeQuietly(response);
			}
		} else {
			L.debug(TAG, "Can't download info html from url " + url);
		}
	}

}
