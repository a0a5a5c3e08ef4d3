// Stand-in for Google Ad Manager's AdLoader (the ad server is not reachable here). loadAd() reads the
// custom-template ad of the template id from the local content stand-in, dfp/<template id>.json under the
// app's url_content_base ({"texts": {asset: text}, "images": {asset: path}}, paths relative to that base),
// and answers on the main looper: the template's listener with the ad, or the AdListener with error 3 (no fill),
// or with error 2 (network) when the device has no connected network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

public final class AdLoader {
  private final Builder builder;

  AdLoader(Builder builder) {
    this.builder = builder;
  }

  public void loadAd(PublisherAdRequest request) {
    // Only the npa network extra of the request is used here, while the library sends the
    // request's other targeting as well.
    Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
    String npa = extras != null && extras.getString("npa") != null ? "&npa=" + extras.getString("npa") : "";
    Context context = builder.context;
    String base = context.getString(context.getResources().getIdentifier("url_content_base", "string", context.getPackageName()));
    Handler main = new Handler(Looper.getMainLooper());
    NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    if (network == null || !network.isConnected()) {
      fail(main, 2);
      return;
    }
    new Thread(() -> {
      try {
        URL url = new URL(new URL(base), "dfp/" + builder.templateId + ".json?unit=" + Uri.encode(builder.adUnitId) + npa);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
          byte[] buffer = new byte[4096];
          for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
          }
        }
        Ad ad = new Ad(builder.templateId, new JSONObject(out.toString("UTF-8")), base);
        main.post(() -> builder.templateListener.onCustomTemplateAdLoaded(ad));
      } catch (Exception e) {
        fail(main, 3);
      }
    }, "ad-loader-stub").start();
  }

  private void fail(Handler main, int errorCode) {
    main.post(() -> {
      if (builder.adListener != null) {
        builder.adListener.onAdFailedToLoad(errorCode);
      }
    });
  }

  private final class Ad implements NativeCustomTemplateAd {
    private final String templateId;
    private final JSONObject texts;
    private final JSONObject images;
    private final String base;

    Ad(String templateId, JSONObject json, String base) {
      this.templateId = templateId;
      this.texts = json.optJSONObject("texts") != null ? json.optJSONObject("texts") : new JSONObject();
      this.images = json.optJSONObject("images") != null ? json.optJSONObject("images") : new JSONObject();
      this.base = base;
    }

    @Override
    public String getCustomTemplateId() {
      return templateId;
    }

    @Override
    public CharSequence getText(String assetName) {
      return texts.has(assetName) ? texts.optString(assetName) : null;
    }

    @Override
    public NativeAd.Image getImage(String assetName) {
      if (!images.has(assetName)) {
        return null;
      }
      Uri uri = Uri.parse(Uri.parse(base).buildUpon().appendEncodedPath(images.optString(assetName)).build().toString());
      return new NativeAd.Image() {
        @Override
        public Drawable getDrawable() {
          // Always null in this stub; the library's image asset normally carries the downloaded
          // image as a Drawable.
          return null;
        }

        @Override
        public Uri getUri() {
          return uri;
        }

        @Override
        public double getScale() {
          return 1;
        }
      };
    }

    @Override
    public void performClick(String assetName) {
      if (builder.clickListener != null) {
        builder.clickListener.onCustomClick(this, assetName);
      }
    }

    /**
     * Does nothing here, whereas the library reports an impression for the ad.
     */
    @Override
    public void recordImpression() {
    }
  }

  public static final class Builder {
    final Context context;
    final String adUnitId;
    String templateId;
    NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener templateListener;
    NativeCustomTemplateAd.OnCustomClickListener clickListener;
    AdListener adListener;
    NativeAdOptions options;

    public Builder(Context context, String adUnitId) {
      this.context = context;
      this.adUnitId = adUnitId;
    }

    public Builder forCustomTemplateAd(String templateId, NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener listener,
        NativeCustomTemplateAd.OnCustomClickListener clickListener) {
      this.templateId = templateId;
      this.templateListener = listener;
      this.clickListener = clickListener;
      return this;
    }

    public Builder withAdListener(AdListener listener) {
      adListener = listener;
      return this;
    }

    /**
     * Kept but never read in this stub, whereas the library's loader applies these options to the
     * ads it loads.
     */
    public Builder withNativeAdOptions(NativeAdOptions options) {
      this.options = options;
      return this;
    }

    public AdLoader build() {
      return new AdLoader(this);
    }
  }
}
