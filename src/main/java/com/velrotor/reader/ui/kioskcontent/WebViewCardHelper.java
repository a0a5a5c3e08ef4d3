/*
 * Sets up a WebView card and routes link taps from it. bind reads kiosk flags from the volatile
 * resources and applies the WebView's settings, touch handling and clients. It then loads the
 * prepared URL while a progress bar shows. After the first page finishes, taps on links go to
 * handleUrl. handleUrl sends the URL to a tab switch, the in-app web screen, the app's scheme
 * handling or an external activity, and always consumes the load.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.ui.WebActivity;

@SuppressWarnings("WeakerAccess")
public class WebViewCardHelper {
    private static final String TAG = WebViewCardHelper.class.getSimpleName();

    private final VolatileResources resources;
    public BaseActivity activity;
    /**
     * Position of the last ACTION_DOWN. It is kept on the helper rather than per view, so every
     * web view bound by this helper shares it, and each down event overwrites it before the moves
     * that follow compare against it.
     */
    float lastTouchY = 0, lastTouchX = 0;

    public WebViewCardHelper(BaseActivity activity) {
        this.activity = activity;
        resources = Application.getVolatileResources();
    }

    /**
     * Each call replaces the WebView's clients and touch listener, re-applies its settings and
     * starts a new load.
     */
    public void bind(String url, WebCardViewHolder holder) {

        final boolean openExternal = resources.getBoolean(R.bool.kiosk_web_view_open_external);
        final boolean noScrolling = resources.getBoolean(R.bool.kiosk_web_view_no_scrolling);
        final boolean hardwareAcceleration = resources.getBoolean(R.bool.kiosk_web_view_hardware_acceleration);
        final boolean disableCaching = resources.getBoolean(R.bool.kiosk_web_view_disable_caching);
        final int initialScale = resources.getInteger(R.integer.kiosk_web_view_initial_scale_percentage);

        // The WebView stays invisible behind the spinner until the first onPageFinished swaps the
        // two.
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.webView.setVisibility(View.INVISIBLE);

        holder.webView.setWebChromeClient(new WebChromeClient());
        holder.webView.getSettings().setJavaScriptEnabled(true);
        holder.webView.getSettings().setDomStorageEnabled(true);

        // set initial web view scale in percent, when configured
        if (initialScale >= 0) {
            // A negative value leaves the WebView's default scaling, while for example 100 shows
            // the page at 100 percent.
            holder.webView.setInitialScale(initialScale);
        }
        if (!disableCaching) {
            // With caching on, the app cache lives in the app's cache directory, and file access
            // is enabled along with it.
            final String dir = Application.getAppContext().getCacheDir().getAbsolutePath();
            holder.webView.getSettings().setAppCachePath(dir);
            holder.webView.getSettings().setAppCacheEnabled(true);
            holder.webView.getSettings().setAllowFileAccess(true);
        }

        // can be default only if caching is not disabled.
        holder.webView.getSettings().setCacheMode(disableCaching ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);

        if(!hardwareAcceleration) {
            holder.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Remote debugging of web contents is turned on only for debuggable builds on KitKat or
        // newer, where this static API exists, and it applies to every WebView in the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (Application.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }


        // Until the first page finishes, this client lets redirects load in the WebView as usual.
        // Once it finishes, it shows the page and installs a client that sends every later
        // navigation through handleUrl.
        holder.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                holder.progressBar.setVisibility(View.GONE);
                holder.webView.setVisibility(View.VISIBLE);
                holder.webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return handleUrl(url, openExternal);
                    }
                });
            }
        });

        if (noScrolling) {
            // Disable scrolling for web view
            holder.webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consuming only ACTION_MOVE stops the page from scrolling, while down and up
                    // events still reach the WebView, so taps on links keep working.
                    return (event.getAction() == MotionEvent.ACTION_MOVE);
                }
            });

        } else {
            holder.webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Decides on each move whether the parent may take over the gesture. Returning
                    // false lets the WebView handle the event as well.
                    ViewParent parent = view.getParent();

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN: {
                            lastTouchY = event.getY();
                            lastTouchX = event.getX();
                            break;
                        }
                        case MotionEvent.ACTION_CANCEL: {
                            // On cancel the parent gets interception back, so the next gesture
                            // starts from the normal state.
                            parent.requestDisallowInterceptTouchEvent(false);
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            // Example: a down at (50, 200), then a move to y 215, stays inside the
                            // 25 px vertical band, so the parent is kept from intercepting and the
                            // WebView keeps a sideways drag. A move to (55, 260) leaves that band
                            // but stays within 10 px horizontally, so the parent may intercept and
                            // scroll vertically. A move that leaves both bands changes nothing.
                            if (lastTouchY - 25 < event.getY() && event.getY() < lastTouchY + 25) {
                                parent.requestDisallowInterceptTouchEvent(true);
                            } else if (lastTouchX - 10 < event.getX() && event.getX() < lastTouchX + 10) {
                                parent.requestDisallowInterceptTouchEvent(false);
                            }
                        }
                    }
                    return false;
                }
            });
        }

        holder.webView.setVerticalScrollBarEnabled(false);
        holder.webView.setHorizontalScrollBarEnabled(false);
        holder.webView.setFocusable(false);
        holder.webView.setFocusableInTouchMode(false);
        holder.webView.loadUrl(URLHelper.prepareUrl(url));
        // Transparent, so the card's background shows where the page draws nothing.
        holder.webView.setBackgroundColor(0x00000000);

        holder.webView.setContentDescription("Kiosk web card");
    }

    /**
     * Returns true on every path, failures included, so the WebView never loads a clicked URL
     * itself; the URL is passed elsewhere or dropped.
     */
    protected boolean handleUrl(String url, boolean openExternal) {

        final String containsCheck = resources.getString(R.string.kiosk_web_view_clicked_urls_contains);
        // When a filter string is configured, clicks on URLs that don't contain it are dropped
        // with no further action.
        if (containsCheck.length() > 0 && !url.contains(containsCheck)) {
            return true;
        }

        try {

            // Internal links carry their target in query parameters: url and title for a web
            // screen, or gototab for a tab switch, which openInternalLink prefers.
            if (url.startsWith("vlinternal://")) {
                Uri uri = Uri.parse(url);
                String urlParam = uri.getQueryParameter("url");
                String titleParam = uri.getQueryParameter("title");
                String gottabParam = uri.getQueryParameter("gototab");
                openInternalLink(urlParam, titleParam, gottabParam);
            } else if (url.startsWith(resources.getString(R.string.scheme) + "://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.handleSchemeIntent(intent);
            } else if (openExternal) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            } else if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                activity.startActivity(intent);
            } else {
                // Every other URL opens in the app's WebActivity.
                WebActivity.startWebActivity(activity, url, null, null, true, false);
            }

        } catch (ActivityNotFoundException e) {
            // No activity could take the intent, so the user sees a short error toast and the
            // exception is logged.
            Context context = Application.getAppContext();
            Toast.makeText(context,
                    context.getString(R.string.error),
                    Toast.LENGTH_SHORT).show();
            L.error(TAG, e.getMessage(), e);
        }

        return true;
    }

    /**
     * A gototab value takes precedence over url. If it isn't an integer, for example "two", the
     * error is logged and neither a tab switch nor a web screen follows.
     */
    private void openInternalLink(String urlParam, String titleParam, String gottabParam) {
        if (gottabParam != null) {
            try {
                int page = Integer.parseInt(gottabParam);
                activity.goToTab(page);
            } catch (NumberFormatException e) {
                L.error(TAG, e.getMessage(), e);
            }
        } else {
            WebActivity.startWebActivity(activity, urlParam, null, titleParam, true, false);
        }
    }

}
