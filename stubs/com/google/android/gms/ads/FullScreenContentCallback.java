// Stand-in for Google Mobile Ads' com.google.android.gms.ads.FullScreenContentCallback: the
// full-screen ad callbacks the program overrides; no ad is ever shown here, so none is called.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
