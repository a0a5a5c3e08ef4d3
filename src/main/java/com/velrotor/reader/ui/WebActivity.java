/*
 * Shows a link in an in-app web view, falling back to a second address when the first can't be
 * loaded. startWebActivity hands addresses that are neither network nor file URLs to another app,
 * refuses with a toast when neither link nor fallback is loadable, and otherwise passes both, the
 * title and the link-handling flag in the intent. onCreate reads them back and loads the link or
 * else the fallback; its WebViewClient routes further navigation and retries errors with the
 * fallback. isLinkLoadable decides loadability at both steps.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.utils.NetworksUtility;

import java.io.File;

/**
 * A web page in the app: the link, or its fallback when the link can't be loaded.
 */
public class WebActivity extends BaseActivity {
  private WebView webView;
  private String fallback;
  private boolean webViewHandlesLinks;

  /** Opens the link in the web view; a link the web view can't show opens outside unless forceWebView. */
  public static void startWebActivity(Activity activity, String link, String fallback, String title, boolean webViewHandlesLinks, boolean forceWebView) {
    String absoluteLink = URLHelper.toAbsoluteUrl(link);
    // With forceWebView an address of another scheme still goes to the web view, subject only to
    // the loadability check below.
    if (!forceWebView && !URLUtil.isNetworkUrl(absoluteLink) && !URLUtil.isFileUrl(absoluteLink)) {
      openUrl(activity, absoluteLink);
      return;
    }
    // A network link counts as loadable only while the network is up, so offline with no stored
    // fallback file the screen does not open.
    if (!isLinkLoadable(absoluteLink) && !isLinkLoadable(fallback)) {
      Toast.makeText(activity, R.string.no_network, Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent(activity, WebActivity.class);
    intent.putExtra("com.velrotor.reader.link", absoluteLink);
    intent.putExtra("com.velrotor.reader.link_fallback", fallback);
    intent.putExtra("com.velrotor.reader.title", title);
    intent.putExtra("com.velrotor.reader.web_view_handles_links", webViewHandlesLinks);
    activity.startActivity(intent);
  }

  public static void openInWebView(Activity activity, String url, String title) {
    startWebActivity(activity, url, null, title, true, true);
  }

  /** Opens the address in the browser. */
  public static void openUrl(Context context, String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLHelper.toAbsoluteUrl(url)));
    // Starting an activity from a context that is not an activity requires a new task.
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // No installed app handles this address; nothing to open.
    }
  }

  /** Online any link loads; offline only a stored file does. */
  protected static boolean isLinkLoadable(String link) {
    if (TextUtils.isEmpty(link)) {
      return false;
    }
    if (URLUtil.isFileUrl(link)) {
      return new File(Uri.parse(link).getPath()).exists();
    }
    return NetworksUtility.isNetworkAvailable();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web);
    useUpNavigation = true;
    setupToolbar();
    Intent intent = getIntent();
    String title = intent.getStringExtra("com.velrotor.reader.title");
    if (title != null) {
      setTitle(title);
    }
    fallback = intent.getStringExtra("com.velrotor.reader.link_fallback");
    // Defaults to true, so an intent without the flag keeps network and file links in the web
    // view.
    webViewHandlesLinks = intent.getBooleanExtra("com.velrotor.reader.web_view_handles_links", true);
    webView = findViewById(R.id.web_view);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the web view load the address itself; any other scheme, or every
        // link when webViewHandlesLinks is false, goes to another app.
        if (webViewHandlesLinks && (URLUtil.isNetworkUrl(url) || URLUtil.isFileUrl(url))) {
          return false;
        }
        openUrl(WebActivity.this, url);
        return true;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        setProgressVisible(true);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        setProgressVisible(false);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Comparing with failingUrl stops an endless retry when the fallback itself fails to load.
        if (isLinkLoadable(fallback) && !fallback.equals(failingUrl)) {
          view.loadUrl(fallback);
        }
      }
    });
    // After recreation the web view's own page and history are restored instead of loading the
    // link again.
    if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    } else {
      String link = intent.getStringExtra("com.velrotor.reader.link");
      webView.loadUrl(isLinkLoadable(link) ? link : fallback);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    webView.saveState(outState);
  }

  @Override
  public void onBackPressed() {
    // Back steps through the web view's history before leaving the activity.
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean isNavigationEnabled() {
    return false;
  }
}
