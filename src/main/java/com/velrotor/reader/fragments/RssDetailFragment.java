/*
 * Shows one FullRSS item in a WebView. The item comes from the fragment arguments written by
 * newInstance. onCreateView builds the web view and calls loadContent, which loads a stored local
 * copy when one exists or the item's source address otherwise. Single taps can close the article,
 * and links open in other apps. The text zoom is kept in preferences so later articles open at the
 * same size. The web view is usable only between onCreateView and onDestroyView, and getWebView
 * enforces this.
 */
package com.velrotor.reader.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.NetworksUtility;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.ui.ShareDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.Charsets;

/**
 * Shows an RSS item in a web view
 *
 */
public class RssDetailFragment extends Fragment implements View.OnTouchListener {

    private static final String logTag = RssDetailFragment.class.getSimpleName();

    /**
     * Preference key holding the last text zoom percentage, read in onCreateView and written by
     * adjustTextZoom.
     */
    private static final String PREFERENCE_KEY_WEB_VIEW_TEXT_ZOOM = "com.velrotor.areader.web.view.text.zoom_value";

    private GestureDetector gestureDetector;

    private FullRSS rss;

    private WebView webView;

    private ProgressBar progressBar;

    /**
     * True from onCreateView until onDestroyView; outside that window getWebView returns null and
     * loadContent does nothing.
     */
    private boolean webViewAttached;

    /**
     * Set when a link is handed to another app and cleared in onResume. While it is set, single
     * taps don't close the article.
     */
    private boolean externalLinkOpened;

    class WebViewGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!externalLinkOpened && Application.getVolatileResources().getBoolean(R.bool.close_article_on_tap)) {
                closeArticle();
            }
            return true;
        }
    }

    /**
     * Returns false when the web view has no history, so the caller can handle back itself.
     */
    public boolean goBackInWebView() {
        if(webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    protected void closeArticle() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    public void share() {
        new ShareDialog().shareRss(getActivity(), rss);
    }

    public WebView getWebView() {
        if (webViewAttached) {
            return webView;
        }
        return null;
    }

    public synchronized void loadContent() {
        String contentUrl = rss.getItemsContentUrl();
        WebView webView = getWebView();
        if (webView != null) {
            if (Storage.getInstance().fileExists(contentUrl)) {
                File localFile = Storage.getInstance().getFile(contentUrl);
                if (!NetworksUtility.isNetworkAvailable()) {
                    loadLocalHtml(localFile);
                } else {
                    L.debug(logTag, "Loading local RSS url " + localFile.getAbsolutePath());
                    webView.loadUrl("file://" + localFile.getAbsolutePath());
                }
            } else {
                L.debug(logTag, "Loading RSS url " + rss.getSource());
                webView.loadUrl(rss.getSource());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The key must match the one used in newInstance.
        rss = (FullRSS) getArguments().getSerializable("extra_rss_item");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        gestureDetector = new GestureDetector(Application.getAppContext(), new WebViewGestureListener());
        View view = inflater.inflate(R.layout.rss_detail_layout, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // The progress bar is shown and the web view hidden until onPageFinished swaps them.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.bringToFront();
        webView = (WebView) view.findViewById(R.id.web_view);
        webView.setVisibility(View.GONE);
        webView.setOnTouchListener(this);
        webViewAttached = true;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The saved zoom is restored, falling back to the web view's current zoom when nothing is
        // saved.
        settings.setTextZoom(ReaderPreferenceUtilities.getInt(PREFERENCE_KEY_WEB_VIEW_TEXT_ZOOM, settings.getTextZoom()));
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Both fields are null-checked because onDestroy clears webView while a page may
                // still be finishing.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (webView != null) {
                    webView.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The flag is set before starting the activity, so a confirmed single tap on the
                // link doesn't also close the article. True is returned even when no app handles
                // the address, so the web view never navigates away from the article.
                externalLinkOpened = true;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                } catch (Exception ex) {
                    L.error(logTag, "Unable to open URL " + url);
                }
                return true;
            }
        });
        if (L.isDebugEnabled()) {
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    L.debug(logTag, consoleMessage.message() + " -- From line "
                            + consoleMessage.lineNumber() + " of "
                            + consoleMessage.sourceId());
                    return true;
                }
            });
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && L.isDebugEnabled()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        if (Application.shouldClearWebCache()) {
            webView.clearCache(true);
        }
        loadContent();
        return view;
    }

    @Override
    public void onDestroy() {
        // The web view is destroyed and cleared here, after onDestroyView has already turned
        // getWebView off.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        Application.getRefWatcher(getActivity()).watch(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        webViewAttached = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        externalLinkOpened = false;
        // Only a fragment the user can actually see is marked read on resume; neighbours resumed
        // alongside it are not.
        if (getUserVisibleHint()) {
            rss.markRead();
        }
        webView.onResume();
        super.onResume();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The isAdded check skips visibility hints that arrive while the fragment is not attached
        // to an activity.
        if (isVisibleToUser && isAdded()) {
            rss.markRead();
        }
    }

    public static RssDetailFragment newInstance(FullRSS rss) {
        RssDetailFragment fragment = new RssDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("extra_rss_item", rss);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the whole file into memory and removes every img tag before loading it. For example,
     * "<p>a<img src=x>b</p>" becomes "<p>ab</p>". It is used only on the offline path. IO errors
     * are logged, and nothing is loaded.
     */
    private void loadLocalHtml(File file) {
        try {
            FileInputStream stream = new FileInputStream(file);
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            String html = new String(buffer);
            Pattern pattern = Pattern.compile("<img[^>]+>", Pattern.DOTALL);
            Matcher matcher = pattern.matcher(html);
            StringBuffer matcherBuffer = new StringBuffer();
            while (matcher.find()) {
                matcher.appendReplacement(matcherBuffer, "");
            }
            matcher.appendTail(matcherBuffer);
            html = matcherBuffer.toString();
            getWebView().loadDataWithBaseURL("", html, Application.getVolatileResources().getString(R.string.text_html), Charsets.UTF_8.name(), null);
        } catch (IOException e) {
            L.error(logTag, e.getMessage(), e);
        }
    }

    /**
     * zoomLevel is a delta added to the current percentage, and the result is clamped to 50–200.
     * Examples: at 100, +10 gives 110; at 190, +20 gives 210, which becomes 200; at 60, -20 gives
     * 40, which becomes 50.
     */
    public void adjustTextZoom(int zoomLevel) {
        if (webView != null) {
            WebSettings settings = webView.getSettings();
            final int MINIMUM_TEXT_ZOOM = 50;
            final int MAXIMUM_TEXT_ZOOM = 200;
            if (settings.getTextZoom() + zoomLevel < MINIMUM_TEXT_ZOOM) {
                zoomLevel = MINIMUM_TEXT_ZOOM;
            } else if (settings.getTextZoom() + zoomLevel < MAXIMUM_TEXT_ZOOM) {
                zoomLevel = settings.getTextZoom() + zoomLevel;
            } else {
                zoomLevel = MAXIMUM_TEXT_ZOOM;
            }
            settings.setTextZoom(zoomLevel);
        }
        // The value is saved so the next article's onCreateView opens at the same zoom.
        ReaderPreferenceUtilities.putInt(PREFERENCE_KEY_WEB_VIEW_TEXT_ZOOM, zoomLevel);
    }
}
