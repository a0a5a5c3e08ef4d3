/*
 * Keeps the loaded template ad and the name of the asset currently displayed, so a click on the
 * card can be reported through performAssetClick against that asset. Calls before setNativeAd are
 * ignored.
 */
package com.velrotor.reader.dfp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

public class NativeCustomKioskAdView extends FrameLayout {

    private NativeCustomTemplateAd templateAd;
    private String assetName;

    public NativeCustomKioskAdView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void performAssetClick(String assetName) {
        if (templateAd != null) {
            templateAd.performClick(assetName);
        }
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public void setNativeAd(NativeCustomTemplateAd nativeAd) {
		this.templateAd = nativeAd;
    }
}
