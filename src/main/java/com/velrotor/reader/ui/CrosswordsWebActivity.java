/*
 * Opens crossword web content in a WebActivity subclass. launch turns the link into an absolute
 * URL, and if neither that URL nor the fallback is loadable it shows a no-network toast and stops.
 * Otherwise it starts this activity with the links, the title and the link-handling flag as
 * extras, with no transition. On devices where is_tablet is false, onCreate locks the screen to
 * portrait.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.base.network.URLHelper;

public class CrosswordsWebActivity extends WebActivity {

	public static void launch(Activity activity, String link, String linkFallback, String title, boolean webViewHandlesExternalLinks, boolean iframe) {
		String absoluteWebLink = URLHelper.toAbsoluteUrl(link);

		// Either link being loadable is enough. The fallback is checked and passed as given,
		// without being made absolute.
		boolean validForWebView = isLinkLoadable(absoluteWebLink) || isLinkLoadable(linkFallback);

		if (!validForWebView) {
			Toast.makeText(activity, R.string.no_network, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(activity, CrosswordsWebActivity.class);
		intent.putExtra("com.velrotor.reader.link", absoluteWebLink);
		intent.putExtra("com.velrotor.reader.link_fallback", linkFallback);
		intent.putExtra("com.velrotor.reader.title", title);
		intent.putExtra("com.velrotor.reader.web_view_handles_links", webViewHandlesExternalLinks);

		activity.startActivity(intent);
		activity.overridePendingTransition(0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!getResources().getBoolean(R.bool.is_tablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

}
