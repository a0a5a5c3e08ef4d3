/*
 * Loads a custom-template native ad into a kiosk grid cell, then shows or hides the cell's ad card
 * depending on the result. loadAd picks an ad unit id and builds a listener that toggles the card.
 * It hands both to loadNativeAd, which wires the ad view, builds an AdLoader with a template
 * callback and a logging listener, and sends the request. The template callback fills the view
 * from the first usable asset, trying image, then html_url, then inline html, and reports failure
 * when none exists. Link taps inside the ad's WebView are handed to an external app through
 * openUrl.
 */
package com.velrotor.reader.dfp;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.Screen;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.ui.kioskcontent.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class DfpKioskHelper {

    private static final String logTag = DfpKioskHelper.class.getSimpleName();

    private BaseActivity activity;

    private VolatileResources resources;

    /**
     * Must be non-null, because it is unboxed in the onAdLoaded callback built by loadAd.
     */
    private Boolean fullSpanEnabled;

    public DfpKioskHelper(BaseActivity activity, Boolean fullSpanEnabled) {
        this.activity = activity;
        // Resources are fetched once here and reused for every unit id and template id lookup.
        this.resources = Application.getVolatileResources();
        this.fullSpanEnabled = fullSpanEnabled;
    }

    /**
     * Wraps the given listener so that every load error is logged with a readable reason for codes
     * 0 to 3. Only onAdFailedToLoad is forwarded. The wrapped listener's onAdLoaded is called
     * instead by the template callback in loadNativeAd, once the view has actually been filled.
     */
    private AdListener createAdListener(final AdListener adListener) {
        return new AdListener() {
            @Override
            public void onAdClosed() {
                L.debug(logTag, "Dfp ad closed");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                L.debug(logTag, "DFP interstitial couldn't load");
                if (errorCode == 3) {
                    L.warn(logTag, "The ad request was successful, but no ad was returned due to lack of ad inventory.");
                } else if (errorCode == 2) {
                    L.warn(logTag, "The ad request was unsuccessful due to network connectivity.");
                } else if (errorCode == 1) {
                    L.warn(logTag, "The ad request was invalid; for instance, the ad unit ID was incorrect.");
                } else if (errorCode == 0) {
                    L.warn(logTag, "Something happened internally; for instance, an invalid response was received from the ad server.");
                } else {
                    L.warn(logTag, "Error. Reason: " + errorCode);
                }
                if (adListener != null) {
                    adListener.onAdFailedToLoad(errorCode); // Will call back to DfpKioskHelper to hide DFP card
                }
            }

            @Override
            public void onAdLeftApplication() {
                L.debug(logTag, "Dfp ad left app");
            }

            @Override
            public void onAdLoaded() {
                L.debug(logTag, "Dfp ad loaded");
            }

            @Override
            public void onAdOpened() {
                L.debug(logTag, "Dfp ad opened");
            }
        };
    }

    private static void openUrl(Context context, String url) {
        if (url != null && !url.contains("://")) {
            url = "http://" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLHelper.prepareUrl(url)));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app handles this address; nothing to open.
        }
    }

    /**
     * The listener created here is the one passed all the way down. It hides the card on failure
     * and shows it on success, so the card stays in whatever visibility the layout gives it until
     * the ad server answers.
     */
    public void loadAd(final ViewHolder holder) {
        AdListener listener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                holder.contentView.findViewById(R.id.dfp_card).setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                // Full span needs both the constructor flag and a tablet screen. It is applied
                // before the card becomes visible.
                if (fullSpanEnabled && Screen.isTablet()) {
                    setFullSpan(holder);
                }
                holder.contentView.findViewById(R.id.dfp_card).setVisibility(View.VISIBLE);
            }
        };
        String dfpUnitId;
        // The unit id is chosen from the resource flag, not from fullSpanEnabled. The two can
        // therefore disagree, for example requesting the full unit while the cell keeps a single
        // span.
        if (resources.getBoolean(R.bool.kiosk_dfp_view_full_span) && Screen.isTablet()) {
            dfpUnitId = resources.getString(R.string.kiosk_dfp_unit_id_full);
        } else {
            dfpUnitId = resources.getString(R.string.kiosk_dfp_unit_id_normal);
        }
        loadNativeAd(activity, dfpUnitId, listener, holder.contentView);
    }

    /**
     * Precondition: the holder's item must be laid out by a StaggeredGridLayoutManager, otherwise
     * the cast throws ClassCastException.
     */
    protected void setFullSpan(ViewHolder holder) {
        StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        p.setFullSpan(true);
    }

    private void loadNativeAd(Context context,
                                  String adUnitId,
                                  final AdListener adListener,
                                  final View view) {

        // The cell layout must contain dfp_kiosk_view, with image, web_view and text children
        // inside it.
        final NativeCustomKioskAdView adView = view.findViewById(R.id.dfp_kiosk_view);
        final ImageView image = adView.findViewById(R.id.image);
        final WebView webView = adView.findViewById(R.id.web_view);
        configureWebView(webView);
        // The click reports the asset name stored when the ad loaded, so the server records the
        // image variant that was actually shown.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adView.performAssetClick(adView.getAssetName());
                if (adListener != null) {
                    adListener.onAdClicked();
                }
            }
        });
        final TextView headlineText = adView.findViewById(R.id.text);
        // Only ads built on this template id reach the callback below.
        String MY_TEMPLATE_ID = resources.getString(R.string.kiosk_dfp_template);

        AdLoader adLoader = new AdLoader.Builder(context, adUnitId)
                .forCustomTemplateAd(MY_TEMPLATE_ID,
                        new NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener() {
                            @Override
                            public void onCustomTemplateAdLoaded(NativeCustomTemplateAd nativeCustomTemplateAd) {
                                L.debug(logTag, "Native custom template ad loaded");
                                adView.setNativeAd(nativeCustomTemplateAd);

                                // Both screen values are read when the ad arrives, not when it was
                                // requested.
                                boolean isTablet = Screen.isTablet();
                                boolean isLandscape = Screen.isLandscape();

                                // Try each orientation and device combination in order of prioritized
                                // match.
                                List<String> orientationAndDevice = new ArrayList<>(3);
                                // Variants go from most to least specific. A tablet in landscape
                                // gives "landscape_tablet", then "any_tablet", then "any".
                                orientationAndDevice.add((isLandscape ? "landscape" : "portrait") +
                                        "_" + (isTablet ? "tablet" : "phone"));
                                orientationAndDevice.add("any_" + (isTablet ? "tablet" : "phone"));
                                orientationAndDevice.add("any");

                                Uri imageUri = null;
                                // The first variant whose image has a URI wins and becomes the
                                // asset name used for clicks.
                                for (String orientationAndDeviceVariant : orientationAndDevice) {
                                    NativeAd.Image templateAdImage = nativeCustomTemplateAd.getImage(orientationAndDeviceVariant);
                                    if (templateAdImage != null && templateAdImage.getUri() != null) {
                                        adView.setAssetName(orientationAndDeviceVariant);
                                        imageUri = templateAdImage.getUri();
                                        break;
                                    }
                                }

                                // A missing text asset becomes null, which TextUtils.isEmpty
                                // treats as empty below.
                                String htmlUrlAsString = nativeCustomTemplateAd.getText("html_url") != null ? nativeCustomTemplateAd.getText("html_url").toString() : null;
                                String htmlAsString = nativeCustomTemplateAd.getText("html") != null ? nativeCustomTemplateAd.getText("html").toString() : null;

                                // An image takes precedence over html_url, and html_url over
                                // inline html. Only one of the image view or the WebView stays
                                // visible.
                                if (imageUri != null) {
                                    webView.setVisibility(View.GONE);
                                    // Integer.MIN_VALUE keeps the original image size
                                    Glide.with(Application.getAppContext())
                                            .load(imageUri)
                                            .apply(new RequestOptions().override(Integer.MIN_VALUE, Integer.MIN_VALUE).placeholder(R.drawable.ic_error_red))
                                            .into(image);
                                } else if (!TextUtils.isEmpty(htmlUrlAsString)) {
                                    // The headline is hidden here, and the later setText does not
                                    // make it visible again, so web-based ads never show a
                                    // headline.
                                    image.setVisibility(View.GONE);
                                    headlineText.setVisibility(View.GONE);
                                    adView.setAssetName("html_url");
                                    webView.loadUrl(htmlUrlAsString);
                                } else if (!TextUtils.isEmpty(htmlAsString)) {
                                    image.setVisibility(View.GONE);
                                    headlineText.setVisibility(View.GONE);
                                    adView.setAssetName("html");
                                    // With a null base URL, the inline HTML has no origin for
                                    // resolving relative links.
                                    webView.loadDataWithBaseURL(null, htmlAsString, "text/html", "UTF-8", null);
                                } else {
                                    // With no usable asset, failure is reported with code 0 and
                                    // the method returns early. The headline is left untouched and
                                    // the SUCCESS tag is not set.
                                    L.debug(logTag, "No image matching orientation and size");
                                    if (adListener != null) {
                                        adListener.onAdFailedToLoad(0); // Will call back to DfpKioskHelper to hide DFP card
                                    }
                                    return;
                                }

                                // In the image case, a missing or empty Headline hides the text
                                // view.
                                if (!TextUtils.isEmpty(nativeCustomTemplateAd.getText("Headline"))) {
                                    headlineText.setText(nativeCustomTemplateAd.getText("Headline"));
                                } else {
                                    headlineText.setVisibility(View.GONE);
                                }

                                // The tag is set only on this success path, after every view has
                                // been filled.
                                adView.setTag("SUCCESS");

                                if (adListener != null) {
                                    adListener.onAdLoaded();
                                }
                            }
                        }, null
                )
                .withAdListener(createAdListener(adListener))
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .setReturnUrlsForImageAssets(true)
                        .build())
                .build();

        // Network extras are added conditionally before the request is built.
        PublisherAdRequest.Builder publisherAdRequest = new PublisherAdRequest.Builder();

        // When the analytics preference is off (it defaults to on), npa=1 is sent through the
        // AdMob adapter, which asks for non-personalized ads.
        if (!ReaderPreferenceUtilities.getBoolean("com.velrotor.reader.google_analytics_enabled", true)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            publisherAdRequest.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        // Loading is asynchronous, and the callbacks above run later. The view must therefore stay
        // attached to the same holder until then.
        adLoader.loadAd(publisherAdRequest.build());
    }

    /**
     * JavaScript is enabled for HTML ads. Every navigation the page triggers is sent to openUrl,
     * and returning true stops the WebView from loading that page itself.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                DfpKioskHelper.openUrl(view.getContext(), url);
                return true;
            }

            // Empty override that adds nothing to the default behaviour.
            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        // In debug builds, this client replaces the plain one set above and logs each console
        // message with its source and line. Returning true marks the message as handled.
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
        // This switches on remote debugging for every WebView in the process, not only this one.
        // The API is available from KitKat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && L.isDebugEnabled()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }
}
