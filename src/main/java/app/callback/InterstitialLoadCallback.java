/*
 * Handles the outcome of loading an interstitial before a media entry opens from MainActivity. On
 * load it dismisses the progress dialog and shows the ad with an AdCallback in mode 0, which
 * launches the pending selectedMedia after the ad closes or fails to show. On load failure it
 * launches selectedMedia directly. Both paths set adsInterstitialEnabled to true and do nothing if
 * the activity is finishing.
 */
package app.callback;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.ui.list.MediaEntry;
import net.cyravio.free.ui.MainActivity;

public final class InterstitialLoadCallback extends InterstitialAdLoadCallback {

    public final MainActivity activity;
    public final AlertDialog dialog;

    public InterstitialLoadCallback(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
        MainActivity activity = this.activity;

        if (!activity.isFinishing()) {
            activity.adsInterstitialEnabled = true;

            // Dismissal of progress dialog
            dialog.dismiss();

            // Display interstitial ad
            interstitialAd.setFullScreenContentCallback(new AdCallback(this, 0));
            interstitialAd.show(activity);
        }
    }

    @Override
    public void onAdFailedToLoad(@NonNull  LoadAdError loadAdError) {
        MainActivity activity = this.activity;

        if (!activity.isFinishing()) {
            activity.adsInterstitialEnabled = true;

            // Dismissal of progress dialog
            dialog.dismiss();

            // Launch selected item from list
            MediaEntry selectedMedia = activity.selectedMedia;

            // selectedMedia is cleared after launch so the entry opens only once.
            if (selectedMedia != null) {
                activity.launchMediaSession(selectedMedia);
                activity.selectedMedia = null;
            }
        }
    }
}
