// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdError: an ad error with its message.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    /**
     * Gives the bare message here, while the SDK's AdError gives its code, message and domain as
     * JSON.
     */
    @Override
    public String toString() {
        return message;
    }
}
