// Stand-in for Google Mobile Ads' com.google.android.gms.ads.LoadAdError: the error every ad load
// ends with here, since no ad service is reached.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
