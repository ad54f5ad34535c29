/*
 * Runs when the user dismisses the consent form: it logs any form error, then, if consent allows
 * ads and no earlier call has done so, starts the ads SDK and loads the banner.
 */
package app.callback;

import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

import net.cyravio.free.ui.MainActivity;

public final class ConsentDismissListener implements ConsentForm.OnConsentFormDismissedListener {
    public final MainActivity activity;

    public ConsentDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConsentFormDismissed(FormError error) {
        MainActivity activity = this.activity;
        // A form error is only logged; the consent check below still runs, so ads can start even
        // after a failed form.
        if (error != null) {
            Log.i("export", error.getErrorCode() + ": " + error.getMessage());
        }
        // Ads are initialized only once, after consent allows it
        if (activity.consentInfo.canRequestAds() && !MainActivity.adsInitialized.getAndSet(true)) {
            MobileAds.initialize(activity);
            activity.loadBannerAd();
        }
    }
}
