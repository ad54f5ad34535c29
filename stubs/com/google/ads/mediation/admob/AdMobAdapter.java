// Stand-in for Google Mobile Ads' com.google.ads.mediation.admob.AdMobAdapter: the program only
// names this class as the key of its network extras in an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
