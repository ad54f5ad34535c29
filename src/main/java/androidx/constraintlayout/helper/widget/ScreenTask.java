/*
 * Runs one of several screen updates, chosen by kind, on the screen passed as target, which must
 * have the type that kind casts to. Most kinds work on MainActivity. Kinds 16 and 18 read
 * CastCommunicationService's static connected device, current media and play state to refresh the
 * remote control and the cast bar. Kinds 15 and 20 replace a failed banner.
 */
package androidx.constraintlayout.helper.widget;

import android.content.Intent;
import android.view.View;

import com.bumptech.glide.Glide;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaControl;

import java.util.ArrayList;

import net.cyravio.free.R;
import net.cyravio.free.aacrk.CastControllerFragment;
import net.cyravio.free.cast.CastCommunicationService;
import net.cyravio.free.mediaservice.PlayerActivity;
import net.cyravio.free.ui.MainActivity;
import net.cyravio.free.ui.PlaybackActivity;
import net.cyravio.free.ui.ServerListActivity;
import net.cyravio.free.ui.SplashActivity;
import net.cyravio.free.ui.StartupActivity;

import app.proxy.ChannelFilter;
import app.proxy.LocalStorage;
import app.callback.DurationCallback;

/**
 * Delayed and UI-thread tasks of the screens; kind picks the task and target is the screen it
 * works on.
 */
public final class ScreenTask implements Runnable {
    public final Object target;
    /**
     * Selects the case in run; a value without a case, such as 19, makes run do nothing.
     */
    public final int kind;

    public ScreenTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 11: {
                // The double-back exit window of the server list is over
                ((ServerListActivity) target).exitPending = false;
            } break;
            case 12: {
                // The parsed list becomes the data store the views filter on
                MainActivity activity = (MainActivity) target;
                LocalStorage loader = activity.dataLoader;
                // Copying both lists means the store does not change when the loader's lists
                // change later; the items themselves are shared.
                MainActivity.dataStore = new ChannelFilter(new ArrayList(loader.categories), new ArrayList(loader.mediaItems));
                MainActivity.dataStore.hiddenGroups = MainActivity.invisibleCategories;
                // The store and its hidden groups are set before the category and list rebuilds
                // run, and the refresh spinner stops only after both.
                activity.rebuildCategories();
                activity.refreshMediaList();
                activity.swipeRefreshLayout.setRefreshing(false);
            } break;
            case 13: {
                // A device came or went: the cast icon shows whether any device is there
                MainActivity activity = (MainActivity) target;
                // While castMenuItem is null, a device event changes nothing.
                if (activity.castMenuItem != null) {
                    activity.updateCastIcon();
                }
            } break;
            case 14: {
                // Debounced search over the current list
                MainActivity activity = (MainActivity) target;
                // The full static list and the query are passed each time.
                activity.mediaAdapter.setItems(activity.searchQuery, MainActivity.mediaItems);
            } break;
            case 15: {
                // Banner retry: the failed view is replaced by a new one
                MainActivity activity = (MainActivity) target;
                if (!activity.isFinishing()) {
                    if (activity.bannerAdView != null) {
                        // The old view leaves the container and is destroyed before the field is
                        // cleared, so loadBannerAd starts with no banner in place.
                        activity.adContainer.removeView(activity.bannerAdView);
                        activity.bannerAdView.destroy();
                        activity.bannerAdView = null;
                    }
                    activity.loadBannerAd();
                }
            } break;
            case 16: {
                // Remote control refresh: media, play state, then duration and position
                PlaybackActivity activity = (PlaybackActivity) target;
                ConnectableDevice device = CastCommunicationService.connectedDevice;
                // Returns before touching any view when the screen is closing or the device is
                // missing or disconnected.
                if (activity.isFinishing() || device == null || !device.isConnected()) {
                    return;
                }
                MediaInfo media = CastCommunicationService.currentMedia;
                if (media != null) {
                    // The URL and MIME type are copied on every pass, even when the title is
                    // unchanged.
                    activity.mediaUrl = media.getUrl();
                    activity.mediaMimeType = media.getMimeType();
                    // The title and image change only when the title differs, so the image is not
                    // loaded again on each pass. A null title leaves both as they are, and only
                    // the first image is used.
                    if (media.getTitle() != null && !media.getTitle().equals(activity.mediaTitle)) {
                        activity.mediaTitle = media.getTitle();
                        activity.setTitle(activity.mediaTitle);
                        if (media.getImages() != null && !media.getImages().isEmpty()) {
                            Glide.with(activity).load(media.getImages().get(0).getUrl()).into(activity.mediaImage);
                        }
                    }
                }
                if (activity.playbackState != CastCommunicationService.playState) {
                    activity.playbackState = CastCommunicationService.playState;
                    // State 2 shows the pause icon and any other state the play icon; the icon is
                    // set only when the state has changed.
                    activity.playButton.setImageResource(activity.playbackState == 2 ? R.drawable.baseline_pause_circle_outline_48 : R.drawable.baseline_play_circle_outline_48);
                }
                if (!activity.isSeeking) {
                    MediaControl mediaControl = device.getCapability(MediaControl.class);
                    // When the device has MediaControl and its Duration capability,
                    // DurationCallback takes over; otherwise only the position is requested.
                    if (mediaControl != null && device.hasCapability(MediaControl.Duration)) {
                        mediaControl.getDuration(new DurationCallback(activity));
                    } else {
                        PlaybackActivity.requestPosition(activity);
                    }
                }
            } break;
            case 17: {
                // End of the splash: on to the start-up screen
                SplashActivity activity = (SplashActivity) target;
                if (!activity.isFinishing()) {
                    activity.startActivity(new Intent(activity, StartupActivity.class));
                    // Calling finish after startActivity takes the splash off the back stack, so
                    // Back from the start-up screen does not return to it.
                    activity.finish();
                }
            } break;
            case 18: {
                // Cast bar refresh: shown while a connected device plays something
                CastControllerFragment fragment = (CastControllerFragment) target;
                ConnectableDevice device = CastCommunicationService.connectedDevice;
                // All three must hold: a connected device with no current media also hides the
                // bar.
                if (device != null && device.isConnected() && CastCommunicationService.currentMedia != null) {
                    fragment.castControllerLayout.setVisibility(View.VISIBLE);
                    fragment.mediaNameView.setText(CastCommunicationService.currentMedia.getTitle());
                    // Same rule as case 16: state 2 shows pause, any other state shows play.
                    fragment.controlButton.setImageResource(CastCommunicationService.playState == 2 ? R.drawable.baseline_pause_36 : R.drawable.baseline_play_arrow_36);
                } else {
                    fragment.castControllerLayout.setVisibility(View.GONE);
                }
            } break;
            case 20: {
                // The player's banner retry
                PlayerActivity activity = (PlayerActivity) target;
                // Same steps as case 15, on the player's own banner fields and loader.
                if (!activity.isFinishing()) {
                    if (activity.bannerView != null) {
                        activity.adContainer.removeView(activity.bannerView);
                        activity.bannerView.destroy();
                        activity.bannerView = null;
                    }
                    activity.loadAdMobBanner();
                }
            } break;
        }
    }
}
