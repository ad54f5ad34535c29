/*
 * Resumes what the user asked for once a full-screen ad ends, whether it failed to show or was
 * dismissed. Both handlers run the same code. mode picks the owner: 0 casts loadCallback to
 * InterstitialLoadCallback and launches its MainActivity's pending selectedMedia, and any other
 * value casts it to PlayerAdLoadCallback and replays the PlayerActivity's currentIndex. The mode
 * passed in must match the callback's real type, or the cast throws ClassCastException.
 */
package app.callback;

import ads.PlayerAdLoadCallback;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.ui.list.MediaEntry;
import net.cyravio.free.mediaservice.PlayerActivity;
import net.cyravio.free.ui.MainActivity;

public final class AdCallback extends FullScreenContentCallback {

    public final InterstitialAdLoadCallback loadCallback;
    /**
     * 0 pairs with an InterstitialLoadCallback; any other value pairs with a PlayerAdLoadCallback,
     * as the casts in both handlers require.
     */
    public final int mode;

    public AdCallback(InterstitialAdLoadCallback callback, int mode) {
        this.mode = mode;
        this.loadCallback = callback;
    }

    @Override
    public void onAdShowedFullScreenContent() {
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        switch (mode) {
        	case 0: {
                InterstitialLoadCallback callback = (InterstitialLoadCallback) loadCallback;
                MainActivity activity = callback.activity;

                MediaEntry selectedMedia = activity.selectedMedia;

                if (selectedMedia != null) {
                    activity.launchMediaSession(selectedMedia);
                    // Cleared after launching so the same entry is not started a second time.
                    activity.selectedMedia = null;
                }
                break;
            }

            default: {
                PlayerAdLoadCallback callback = (PlayerAdLoadCallback) loadCallback;
                PlayerActivity activity = callback.activity;
                // Playback starts with the channel chosen before the ad ran.
                activity.playMedia(activity.currentIndex);
                break;
            }
        }
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // Same steps as the failure path: the ad is over either way, so the pending action goes
        // ahead.
        switch (mode) {
        	case 0: {
                InterstitialLoadCallback callback = (InterstitialLoadCallback) loadCallback;
                MainActivity activity = callback.activity;

                MediaEntry selectedMedia = activity.selectedMedia;

                if (selectedMedia != null) {
                    activity.launchMediaSession(selectedMedia);
                    activity.selectedMedia = null;
                }
                break;
            }

        	default: {
                PlayerAdLoadCallback callback = (PlayerAdLoadCallback) loadCallback;
                PlayerActivity activity = callback.activity;
                activity.playMedia(activity.currentIndex);
                break;
            }
        }
    }

    private void prepareShow() {

    }

    private void prepareDismiss() {

    }
}
