// Stand-in for Google Mobile Ads' NativeAdOptions: only the option the app sets.
package com.google.android.gms.ads.formats;

public final class NativeAdOptions {
  private final boolean returnUrlsForImageAssets;

  NativeAdOptions(boolean returnUrlsForImageAssets) {
    this.returnUrlsForImageAssets = returnUrlsForImageAssets;
  }

  public boolean shouldReturnUrlsForImageAssets() {
    return returnUrlsForImageAssets;
  }

  public static final class Builder {
    private boolean returnUrlsForImageAssets;

    public Builder setReturnUrlsForImageAssets(boolean returnUrls) {
      returnUrlsForImageAssets = returnUrls;
      return this;
    }

    public NativeAdOptions build() {
      return new NativeAdOptions(returnUrlsForImageAssets);
    }
  }
}
