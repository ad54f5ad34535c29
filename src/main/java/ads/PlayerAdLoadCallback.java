package ads;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import net.cyravio.free.mediaservice.PlayerActivity;

import app.callback.AdCallback;

/**
 * PlayerActivity's interstitial: load or failure both dismiss the progress dialog and enable ads
 * again; a loaded ad plays the channel after it closes, a failed one plays it at once.
 */
public final class PlayerAdLoadCallback extends InterstitialAdLoadCallback {

    /**
     * The ad is shown on this activity and played over it, and the dialog shown on it is closed by
     * either outcome.
     */
    public final PlayerActivity activity;
    public final AlertDialog dialog;

    public PlayerAdLoadCallback(PlayerActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
        // Nothing runs once the activity is finishing, so no dialog is touched and no ad or
        // channel starts on a closing screen.
        if (!activity.isFinishing()) {
            activity.interstitialEnabled = true;
            dialog.dismiss();
            // The full-screen callback is set before show() so no event of the shown ad is missed.
            interstitialAd.setFullScreenContentCallback(new AdCallback(this, 1));
            interstitialAd.show(activity);
        }
    }

    @Override
    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
        if (!activity.isFinishing()) {
            activity.interstitialEnabled = true;
            dialog.dismiss();
            // With no ad to wait for, the current item plays straight away.
            activity.playMedia(activity.currentIndex);
        }
    }
}
