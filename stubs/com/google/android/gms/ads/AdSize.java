// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdSize: holds the width in dp that
// the program asks a banner to take; no ad fills it.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int width;

    private AdSize(int width) {
        this.width = width;
    }

    /**
     * Only the width is kept here; the SDK also works out a height for the device.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width);
    }
}
