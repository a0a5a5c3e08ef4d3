// Stand-in for Google Ad Manager's NativeCustomTemplateAd: an ad of a custom template, its assets by name.
package com.google.android.gms.ads.formats;

public interface NativeCustomTemplateAd {
  String getCustomTemplateId();

  CharSequence getText(String assetName);

  NativeAd.Image getImage(String assetName);

  void performClick(String assetName);

  void recordImpression();

  interface OnCustomTemplateAdLoadedListener {
    void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad);
  }

  interface OnCustomClickListener {
    void onCustomClick(NativeCustomTemplateAd ad, String assetName);
  }
}
