// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener: the banner callbacks the
// program overrides; the AdView stand-in only ever calls onAdFailedToLoad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
