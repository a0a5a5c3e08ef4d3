// Stand-in for Google Mobile Ads' AdMobAdapter: only the class that names the extras bundle of a request.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
