/*
 * Starts playback for a chosen media entry. Mode 0 passes the play through an interstitial ad gate
 * first, and every other mode chooses between a cast check and the local player. The ad gate
 * shares state with the activity: adCounter counts plays down, nextAdTime is a static timestamp in
 * epoch seconds, and adsInterstitialEnabled is cleared once an ad load starts.
 */
package app.callback;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.Arrays;

import app.ui.list.CategoryToggleAdapter.ToggleListener;
import app.ui.list.FavoritesAdapter.MoveListener;
import app.ui.list.FavoritesAdapter.ItemListener;
import app.ui.list.MediaEntry;
import app.proxy.LinkResolver.ResolveListener;
import app.proxy.MediaUtils;
import app.proxy.PhonePlayer;
import net.cyravio.free.R;
import net.cyravio.free.ui.MainActivity;

public final class PlayRequestHandler implements MoveListener, ResolveListener, ItemListener, ToggleListener
{
    public final int mode; public final MainActivity activity;

    public PlayRequestHandler(MainActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override public void onItemClick(MediaEntry item)
    {
        switch (mode)
        {
            // mode 0: show an interstitial ad every few plays before launching the media
            case 0:
            {
                final MainActivity activity = this.activity;

                // With ads off, or adsPeriod at zero or below, every play launches directly.
                if (activity.adsInterstitialEnabled && activity.adsPeriod > 0)
                {
                    // An ad is due when the counter has run out, the timeout since the last ad has
                    // passed and the ads SDK is initialized. With adsPeriod 3 and a zero counter,
                    // play 1 shows an ad and leaves the counter at 2, plays 2 and 3 take it to 0,
                    // and play 4 shows the next ad.
                    if ((activity.adCounter <= 0) && (MainActivity.nextAdTime < (System.currentTimeMillis() / 1000)) && (MainActivity.adsInitialized.get()))
                    {
                        activity.adCounter = activity.adsPeriod;

                        MainActivity.nextAdTime = ((System.currentTimeMillis() / 1000) + activity.adsTimeout);

                        // On the ad path the item is not launched here. It is kept in
                        // selectedMedia, and InterstitialLoadCallback receives only the activity
                        // and the progress dialog.
                        activity.selectedMedia = item;

                        if (activity.adsInterstitialEnabled && ((activity.adInterstitialUnitId != null) && (!activity.adInterstitialUnitId.isEmpty())))
                        {
                            // While this flag stays false, later mode 0 calls launch directly
                            // without any gate.
                            activity.adsInterstitialEnabled = false;

                            AlertDialog progress = MediaUtils.createProgressDialog(activity, activity.getString(R.string.admob_loading)).show();

                            InterstitialAd.load(activity, activity.adInterstitialUnitId, MediaUtils.buildAdRequest(activity.preferences), new InterstitialLoadCallback(activity, progress));
                        }
                        else
                            activity.launchMediaSession(item);
                    }
                    else
                        activity.launchMediaSession(item);

                    // The decrement runs on every gated call. When the time condition blocks an
                    // ad, the counter goes negative, and an ad follows as soon as the timeout
                    // passes.
                    activity.adCounter--;
                }
                else
                    activity.launchMediaSession(item);
            }
            break;

            // other modes: check the stream first while casting, otherwise open it in the player
            default:
            {
                // This uses the same MIME fallback as the options menu. The phone player gets a
                // copy of the item with mimeType in place of mediaType.
                final MainActivity activity = this.activity;
                String mimeType = (item.mediaType == null || item.mediaType.isEmpty() ? (item.mediaUrl.contains(".m3u8") || item.mediaUrl.contains("/hls/") ? "application/vnd.apple.mpegurl" : item.mediaType) : item.mediaType);

                // Only the three built-in player types get the cast check. Other types, such as
                // openBrowser, go to the phone player even while a cast session is connected.
                if (MainActivity.isCastConnected() && Arrays.asList(new String[]{ "backgroundPlayer", "mainPlayer", "popupPlayer" }).contains(item.playerType))
                {
                    AlertDialog progress = MediaUtils.createProgressDialog(activity, activity.getString(R.string.main_Checking)).show();

                    // The check runs on a worker thread, which receives the progress dialog
                    // together with the stream details.
                    new Thread(new PlaybackStartTask(activity, mimeType, item.mediaUrl, item.headers, item.userAgent, progress, item)).start();
                }
                else
                    PhonePlayer.play(activity, new MediaEntry(item.categoryId, item.mediaId, item.mediaName, item.mediaDescription, item.mediaLogo, item.mediaUrl, mimeType, item.playerType, item.playerControl, item.openType, item.patternText, item.staticText, item.linkIndex, item.headers, item.userAgent, item.position));
            }
            break;
        }
    }
}
