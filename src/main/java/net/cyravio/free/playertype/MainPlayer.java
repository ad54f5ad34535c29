/*
 * Runs a full-screen ExoPlayer playback screen with a browsable media list, channel switching by
 * remote keys, touch gestures and number entry, plus favorites, recording, phone-call pausing and
 * AdMob banner and interstitial ads. onCreate reads preferences and the launching intent, builds
 * the adapter, player and listeners, restores any recording still running in FileDownloadService
 * or HLSRecordService, and starts the requested item. Keys, gestures and buttons move currentIndex
 * and preview the item in the footer. playWithAd or playMedia then resolve the item through
 * MediaLoader, or through the file being recorded. Shared fields such as currentIndex, buffering,
 * recording and interstitialAdsEnabled carry state between the callbacks, so the order in which
 * they are set matters.
 */
package net.cyravio.free.playertype;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GestureDetectorCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import common.android.support.shared.util.helper.AppUtils;

import iptv.app.core.model.Category;
import iptv.app.core.model.MediaAdapter;
import iptv.app.core.model.MediaItem;
import iptv.app.core.util.MediaPlaybackStarter;
import iptv.app.core.util.MediaLoader;
import iptv.app.core.util.SleepModeHelper;
import iptv.app.core.callback.AdRetryRunnable;
import iptv.app.core.callback.BannerHideRunnable;
import iptv.app.core.callback.CategoryClickListener;
import iptv.app.core.callback.ControllerVisibilityListener;
import iptv.app.core.callback.ExitRunnable;
import iptv.app.core.callback.InterstitialRunnable;
import iptv.app.core.callback.ItemClickListener;
import iptv.app.core.callback.ItemLongClickListener;
import iptv.app.core.callback.MediaLoadCallback;
import iptv.app.core.callback.OptionsClickListener;
import iptv.app.core.callback.PopupRunnable;
import iptv.app.core.callback.RecordDownloadRunnable;
import iptv.app.core.callback.RecordHlsRunnable;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.cyravio.free.R;
import net.cyravio.free.activity.Main;
import net.cyravio.free.service.FileDownloadService;
import net.cyravio.free.service.HLSRecordService;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements both gesture interfaces itself: onCreate hands this activity to a
 * GestureDetectorCompat, and onTouchEvent feeds every touch to that detector.
 */
public class MainPlayer extends Activity implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

    // -----------------------------------------------------------------------------------------------------------------
    // DATA
    // -----------------------------------------------------------------------------------------------------------------
    public String mediaNo;
    /**
     * mediaNo through userAgent describe the item currently loaded into the player; playMedia
     * overwrites them from the adapter, and recording or playlist callbacks may swap mediaUrl for
     * a local playlist path with mediaType set to null.
     */
    public String mediaName;
    public String mediaUrl;
    public String mediaType;
    public String playerControl;
    public String headers;
    public String userAgent;

    /**
     * Media numbers marked as favorite, stored as a JSON array under "Favorites-" plus serverKey
     * so every media server keeps its own list; the same list object is handed to the adapter.
     */
    public final List<String> favorites = new ArrayList<>();
    /**
     * Snapshot copy of Main's category list taken when the activity object is constructed; later
     * changes to Main's list do not reach it.
     */
    public final List<Category> categories = new ArrayList<Category>(Main.categories);
    /**
     * Snapshot copy of Main's media items; onCreate later removes entries whose playerType is not
     * in its allowed list.
     */
    public final List<MediaItem> mediaItems = new ArrayList<MediaItem>(Main.mediaItems);
    public MediaAdapter adapter;
    /**
     * Static, so it is shared by every instance; the receiver acts only when a broadcast state
     * differs from it, and onDestroy clears it so the next instance reacts to the first state it
     * sees.
     */
    public static String phoneState;

    /**
     * Main-looper handler that owns the delayed footer-hide runnable, so hideFooter and
     * showMediaInfo can cancel it.
     */
    public Handler mainHandler;
    public RelativeLayout footerLayout;
    public ImageView footerLogo;
    public TextView footerMediaName;
    public TextView footerDescription;
    public RelativeLayout leftLayout;
    public RelativeLayout rightLayout;
    public RelativeLayout subMenuLayout;
    public RelativeLayout topMenuLayout;
    public ProgressBar progressBar;
    public TextView statusBar;
    /**
     * Set by the first menuExit call; a second menuExit while it is still true kills the process.
     */
    public boolean exiting = false;

    public String bannerUnitId;
    public String interstitialUnitId;
    public SharedPreferences prefs;
    public AudioManager audioManager;
    /**
     * Upper bound read once from STREAM_MUSIC in onCreate; volume steps clamp targetVolume to it.
     */
    public int maxVolume;
    public int currentVolume;
    /**
     * Last volume level this class asked for; mute does not change it, so unmute can restore it.
     */
    public int targetVolume;
    /**
     * Accumulated system UI visibility bits; setSystemUiHidden only adds or clears the
     * hide-navigation and fullscreen bits and pushes the whole value.
     */
    public int systemUiFlags;

    /**
     * Number of plays in each interstitial cycle; 0 or less disables the counter logic in
     * playWithAd so items play without an ad.
     */
    public int adsPeriod;
    public int adsTimeout;
    /**
     * Countdown of plays left before an interstitial may show again; it may go below zero when an
     * ad is skipped because of the timeout.
     */
    public int adCounter = 0;
    public boolean bannerAdsEnabled = false;
    /**
     * Used both as the preference switch and as a readiness flag: loadInterstitialAd clears it
     * while a request is in flight, and the ad listener sets it again once loading finishes or
     * fails.
     */
    public boolean interstitialAdsEnabled = false;

    /**
     * True after FavoriteButton has left the favorites view and restored a category filter;
     * menuFavorite uses it to reapply that filter.
     */
    public boolean favoriteMode = false;
    public boolean favoritesShown = false;
    /**
     * Category id to restore when leaving the favorites view; "0" means no category filter and the
     * default filter is used instead.
     */
    public String favoriteCategory = "0";
    /**
     * Media number last reported by reportPlayback, so each item is reported at most once until a
     * different item plays.
     */
    public String lastPlayedNo = "0";

    public boolean playing = false;
    /**
     * Set in onPause and cleared in onResume; the phone receiver does not resume playback after a
     * call while it is true.
     */
    public boolean paused = false;
    /**
     * Whether menuMute has set the stream to 0; the volume buttons clear it because they overwrite
     * the volume.
     */
    public boolean muted = false;
    /**
     * Position in the adapter's current list, not a media number. FavoriteButton sets it to -1 so
     * that the next RightButton lands on 0.
     */
    public int currentIndex = 0;
    /**
     * Digits typed so far for channel entry; parsed as an adapter position and cleared by
     * hideFooter, playMedia and out-of-range input.
     */
    public String numberInput = "";
    /**
     * Key derived from the media server URL without its query; it scopes the favorites preference
     * key.
     */
    public String serverKey;

    /**
     * Value passed straight to PlayerView.setResizeMode; menuScreenMode cycles it through 0 to 4
     * and configuration changes reset it to 0.
     */
    public int screenMode = 0;
    /**
     * Consecutive player errors for the current attempt; reset to 0 when playback reaches READY
     * while playing, and it decides between retrying and reporting failure.
     */
    public int errorCount = 0;
    /**
     * Raw Y where the current vertical adjustment step started; set in onDown and moved forward by
     * onScroll after each brightness, volume or channel step.
     */
    public float touchStartY;


    /**
     * Stays null until loadBannerAd runs, so every caller checks it before touching the banner
     * container.
     */
    public RelativeLayout adMobLayout;
    public AdView adView;
    public InterstitialAd interstitialAd;

    public WindowManager.LayoutParams windowParams;
    /**
     * Brightness in percent, 10 to 100 after any swipe; divided by 100 it becomes the window's
     * screenBrightness.
     */
    public float brightness = 100.0F;
    public GestureDetectorCompat gestureDetector;
    /**
     * Holds the handler that posts the 60 second banner retry; teardown code clears its callbacks
     * so no retry builds a banner after the old one is destroyed.
     */
    public Handler adRetryHandler;
    public Button categoryButton;
    public ImageButton favoriteButton;
    public ImageButton recordButton;
    public ImageButton controlButton;
    public PlayerView playerView;
    public SimpleExoPlayer player;
    public ListView mediaList;
    /**
     * True while a record or download service is working for this screen; onCreate derives it from
     * the saved preferences and the running services.
     */
    public boolean recording;
    /**
     * Media number being recorded, or "" when nothing is; onCreate normalizes it to "" so the
     * equals calls elsewhere do not start from null.
     */
    public String recordMediaNo;
    /**
     * Local playlist or file produced by the recording service, "" until the service reports one;
     * playMedia plays it instead of the stream when the recorded item is selected.
     */
    public String recordMediaUrl;
    public boolean darkTheme = false;
    /**
     * Pending footer-hide task; replaced on every preview so only the latest one is scheduled.
     */
    public Runnable hideFooterRunnable;
    /**
     * Despite its name, this is set when the player is READY but not set to play, and cleared on
     * play, error, end and record start; onResume resumes only in that state, and the recording
     * receiver refuses to switch streams while it is set.
     */
    public boolean buffering = false;

    /**
     * Receives results from the record and download services through their static recordReceiver
     * field; it runs on the handler given to it, which this class always creates on the main
     * looper, so UI calls are allowed here.
     */
    public class RecordResultReceiver extends ResultReceiver {
        public RecordResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Result code 0 clears all recording state. Code 99 only stores the reported playlist
         * file. Code 100 also stores it and switches playback to it, but only if the recorded item
         * is still the current one, the player is not set to play, and it is not in the
         * ready-but-paused state.
         */
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultCode == 0) {
                recording = false;
                recordMediaNo = "";
                recordMediaUrl = "";
                recordButton.setImageResource(R.drawable.baseline_fiber_dvr_black_24);
            } else if (resultCode == 99) {
                // The recording check keeps a late message from a stopped recording from restoring
                // a path.
                if (recording)
                    recordMediaUrl = resultData.getString("PlaylistFile");
            } else if (resultCode == 100) {
                // Right after menuRecordMode starts a recording it stops the player and clears
                // buffering, so this condition holds and playback moves to the recorded playlist
                // as soon as the service reports it.
                if (recording && recordMediaNo.equals(mediaNo) && !player.getPlayWhenReady() && !buffering) {
                    recordMediaUrl = resultData.getString("PlaylistFile");
                    mediaUrl = recordMediaUrl;
                    mediaType = null;
                    MediaPlaybackStarter.startPlayback(MainPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");
                }
            }
        }
    }

    // BroadcastReceiver for receiving phone state changes (call in/out)
    public BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        // Pauses on ringing (with a toast only if something was playing), pauses on an answered or
        // outgoing call, and resumes on idle unless the activity itself is paused.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle extras = intent.getExtras();
                String state;
                if (extras != null) {
                    state = extras.getString(TelephonyManager.EXTRA_STATE);
                    // Repeated broadcasts of the same state are ignored by comparing them with the
                    // shared static value.
                    if (state != null && !state.equals(phoneState)) {
                        phoneState = state;
                        if (player != null) {
                            if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                                if (player.getPlayWhenReady()) {
                                    player.setPlayWhenReady(false);
                                    Toast.makeText(context, context.getString(R.string.player_Paused), Toast.LENGTH_LONG).show();
                                }
                            } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                                player.setPlayWhenReady(false);
                            } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                                // Resumes even if the user had paused before the call; only the
                                // activity-level paused flag blocks it.
                                if (!paused)
                                    player.setPlayWhenReady(true);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shows a picker of category names, leaving out ids in Main.excludedCategoryIds.
     */
    public void CategoryButton(View v) {
        List<String> categoryNames = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            // Because excluded categories are skipped, a dialog position no longer matches the
            // same position in categories once any category is excluded; CategoryClickListener
            // receives only that position.
            if (!Main.excludedCategoryIds.contains(categories.get(i).id))
                categoryNames.add(categories.get(i).name);
        }
        CharSequence[] items = categoryNames.toArray(new CharSequence[categoryNames.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.action_Category));
        // The listener gets the activity and the clicked position.
        builder.setItems(items, new CategoryClickListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Toggles the list between the favorites view and the previous category view, then moves the
     * list to its top and hides the footer.
     */
    public void FavoriteButton(View v) {
        // Leaving favorites: the button text comes back from the tag, and the stored
        // favoriteCategory decides between a category filter and the default filter.
        if (favoritesShown) {
            categoryButton.setText(categoryButton.getTag().toString());
            favoritesShown = false;
            favoriteMode = true;
            adapter.resetFilters();
            if (!favoriteCategory.equals("0"))
                adapter.getCategoryFilter().filter(favoriteCategory);
            else
                adapter.getDefaultFilter().filter("");
        } else {
            // Entering favorites: the adapter's favorite filter is created once on demand and run
            // with "1".
            categoryButton.setText(getString(R.string.player_media_Favorites));
            favoritesShown = true;
            favoriteMode = false;
            adapter.resetFilters();
            if (adapter.favoriteFilter == null)
                adapter.favoriteFilter = adapter.new FavoriteFilter(null);
            adapter.favoriteFilter.filter("1");
        }
        mediaList.setSelectionAfterHeaderView();
        hideFooter();
        // The new list has different positions, so the index is set before its start; RightButton
        // then goes to 0 and LeftButton to the last item.
        currentIndex = -1;
    }

    /**
     * Previews the item at currentIndex in the footer without playing it, then schedules the
     * footer to hide after 1500 ms. It is called by channel number entry, LeftButton and
     * RightButton, so currentIndex must already be a valid adapter position.
     */
    public final void showMediaInfo() {
        if (!adapter.getMediaItem(currentIndex).logoUrl.equals("")) {
            // Image options with the launcher icon as placeholder
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_launcher);
            builder.showImageForEmptyUri(R.drawable.ic_launcher);
            builder.showImageOnFail(R.drawable.ic_launcher);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            DisplayImageOptions options = builder.build();

            ImageLoader.getInstance().displayImage(adapter.getMediaItem(currentIndex).logoUrl, footerLogo, options);
        } else
            footerLogo.setImageDrawable(null);

        // The shown number is the adapter position, the same value channel number entry parses;
        // for example position 12 appears as "12 - name".
        footerMediaName.setText(String.format(Locale.getDefault(), "%d - %s", currentIndex, adapter.getMediaItem(currentIndex).name));
        footerDescription.setText(adapter.getMediaItem(currentIndex).description);
        footerLayout.setVisibility(View.VISIBLE);

        // A previous hide task is cancelled first, so rapid key presses keep the footer up for
        // 1500 ms after the last one.
        if (hideFooterRunnable != null)
            mainHandler.removeCallbacks(hideFooterRunnable);

        // BannerHideRunnable gets this activity and runs on mainHandler.
        hideFooterRunnable = new BannerHideRunnable(this);
        mainHandler.postDelayed(hideFooterRunnable, 1500);
    }

    /**
     * Stops whatever is playing and loads the item at the given adapter position. Out-of-range
     * positions only show a not-found toast, and the player stays stopped.
     */
    public final void playMedia(int index) {
        numberInput = "";
        // The player is stopped before the range check, so even a bad index leaves playback
        // stopped.
        player.setPlayWhenReady(false);
        player.stop();

        // The item's fields are copied into the activity fields that retries, the error listener
        // and recording use later.
        if (adapter.getCount() > index && index >= 0) {
            mediaList.setSelection(index);
            mediaNo = adapter.items.get(index).no;
            mediaName = adapter.items.get(index).name;
            mediaUrl = adapter.items.get(index).url;
            mediaType = adapter.items.get(index).type;
            playerControl = adapter.items.get(index).playerControl;

            headers = adapter.items.get(index).headers;
            userAgent = adapter.items.get(index).userAgent;

            // playerType and the four mark values are passed only to MediaLoader and not stored.
            String mediaPlayerType = adapter.items.get(index).playerType;

            String mediaMark = adapter.items.get(index).mark1;
            String mediaMark2 = adapter.items.get(index).mark2;
            String mediaMark3 = adapter.items.get(index).mark3;
            String mediaMark4 = adapter.items.get(index).mark4;

            // set favorite icon
            if (favorites.contains(mediaNo))
                favoriteButton.setImageResource(R.drawable.baseline_favorite_black_24);
            else
                favoriteButton.setImageResource(R.drawable.baseline_favorite_border_black_24);
            Toast.makeText(MainPlayer.this, mediaName + " " + getString(R.string.main_Opening), Toast.LENGTH_SHORT).show();
            Toast.makeText(MainPlayer.this, getString(R.string.main_PleaseWait), Toast.LENGTH_SHORT).show();

            // Without a network only the toasts appear: no progress bar and no load, and the
            // player stays stopped.
            if (AppUtils.isNetworkAvailable(this)) {
                progressBar.setVisibility(View.VISIBLE);

                // Ak sa medium prave nahrava, prehram nahravany subor
                if (recordMediaNo.equals(mediaNo) && !recordMediaUrl.equals("") && recording) {
                    // If this item is being recorded and the service has already reported a file,
                    // that local file is played instead of the live source.
                    mediaUrl = recordMediaUrl;
                    mediaType = null;
                    MediaPlaybackStarter.startPlayback(MainPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");
                } else {
                    // MediaLoader resolves the item and hands the result to MediaLoadCallback,
                    // which gets this activity.
                    MediaLoader ml = new MediaLoader();
                    ml.load(
                            this,
                            mediaNo,
                            mediaName,
                            mediaUrl,
                            mediaType,
                            mediaPlayerType,
                            playerControl,
                            mediaMark,
                            mediaMark2,
                            mediaMark3,
                            mediaMark4,
                            headers,
                            userAgent,
                            new MediaLoadCallback(this)
                    );
                }
            }
        } else
            Toast.makeText(this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
    }

    // ------------------------------------------------------------------------
    // MENU FUNCTIONS
    // ------------------------------------------------------------------------

    // funkcia je volana aj z key/touch
    public void menuFavorite(View v) {
        // Adds the current media number or removes every copy of it, saves the list, and reapplies
        // whichever filter is active so the visible list reflects the change.
        if (!favorites.contains(mediaNo)) { // vlozi
            favoriteButton.setImageResource(R.drawable.baseline_favorite_black_24);
            favorites.add(mediaNo);
            Toast.makeText(this, getString(R.string.main_favorite_Added), Toast.LENGTH_SHORT).show();
        } else { // vymaze
            favoriteButton.setImageResource(R.drawable.baseline_favorite_border_black_24);
            // Stepping i back after each removal checks the element that shifted into the freed
            // slot, so duplicates such as ["3","3"] are both removed.
            for (int i = 0; i < favorites.size(); i++) {
                if (mediaNo.equals(favorites.get(i))) {
                    favorites.remove(i);
                    i--;
                }
            }
            Toast.makeText(this, getString(R.string.main_favorite_Removed), Toast.LENGTH_SHORT).show();
        }

        // The whole list is saved as one JSON array string under the server-scoped key that
        // onCreate reads.
        JSONArray favoritesJson = new JSONArray(favorites);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Favorites-" + serverKey, favoritesJson.toString());
        editor.apply();

        // The same list object is assigned again before resetFilters, so the refiltered list uses
        // the updated favorites.
        adapter.favorites = favorites;
        adapter.resetFilters();
        // Filter choice matches FavoriteButton: a restored category wins, then the favorites view,
        // then the default filter.
        if (favoriteMode && favoriteCategory != null && !favoriteCategory.equals("0"))
            adapter.getCategoryFilter().filter(favoriteCategory);
        else if (favoritesShown) {
            if (adapter.favoriteFilter == null)
                adapter.favoriteFilter = adapter.new FavoriteFilter(null);
            adapter.favoriteFilter.filter("1");
        } else
            adapter.getDefaultFilter().filter("");
    }

    /**
     * Only acts while something has played; each call steps the resize mode.
     */
    public void menuScreenMode(View v) {
        if (playing) {
            screenMode++;
            // Wraps at 5; for example from 4 the next call gives 0, so values 0 to 4 are all the
            // PlayerView ever receives.
            if (screenMode >= 5) {
                screenMode = 0;
            }
            switch (screenMode) {
                case 1:
                    Toast.makeText(this, getString(R.string.screenmode_Scale), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(this, getString(R.string.screenmode_Zoom), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(this, getString(R.string.screenmode_Stretch), Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(this, getString(R.string.screenmode_Zoom), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(this, getString(R.string.screenmode_Origin), Toast.LENGTH_SHORT).show();
                    break;
            }

            playerView.setResizeMode(screenMode);
        }
    }

    /**
     * Runs when a configuration change is delivered to the activity instead of recreating it. It
     * resets the resize mode, rebuilds both ad types and reapplies the system UI state for the new
     * orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // reset screen mode
        if (playing) {
            screenMode = 0;
            playerView.setResizeMode(screenMode);
        }

        // remove banner ad
        if (adRetryHandler != null) {
            // Pending banner retries are cancelled first so none can create another AdView after
            // the banner is rebuilt below.
            adRetryHandler.removeCallbacksAndMessages(null);
            adRetryHandler = null;
        }

        // loadBannerAd always adds a new AdView, so the old one is detached and destroyed first to
        // avoid stacking two banners.
        if (adView != null) {
            adMobLayout.setVisibility(View.GONE);
            adMobLayout.removeView(adView);
            adView.setAdListener(null);
            adView.destroy();
            adView = null;
        }

        // A new banner is loaded in portrait, or in landscape when a side panel is open.
        if (bannerAdsEnabled && adMobLayout != null) {
            boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            if (isPortrait || isUiVisible())
                loadBannerAd();
        }

        // The existing interstitial is dropped and requested again; the flag is set true only so
        // that loadInterstitialAd passes its guard, and that method clears it again until loading
        // finishes.
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
            interstitialAd = null;
            interstitialAdsEnabled = true;
            loadInterstitialAd();
        }

        // In landscape with no panels shown, playback is immersive. Otherwise the bars are
        // shown.
        if (isLandscape() && !isUiVisible())
            setSystemUiHidden(true);
        else
            setSystemUiHidden(false);
    }

    /**
     * Order matters here: the theme must be set before setContentView, serverKey must exist before
     * favorites are read, and views must be found before the player listener and recording restore
     * touch them.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All settings come from the private "DB" preferences.
        prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);

        darkTheme = prefs.getBoolean("UseDarkTheme", false);
        // setTheme has effect only before the content view is inflated.
        if (darkTheme)
            setTheme(R.style.BlackTheme);

        setContentView(R.layout.activity_player);
        AppUtils.setFullScreen(true, getWindow());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        boolean sensorLandscape = prefs.getBoolean("APP_SENSOR_LANDSCAPE", false);
        boolean sensorPlayerLandscape = prefs.getBoolean("PLAYER_SENSOR_LANDSCAPE", false);

        // Either preference forces sensor-driven landscape.
        if (sensorLandscape || sensorPlayerLandscape)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        mainHandler = new Handler(Looper.getMainLooper());
        // ziskat server key
        String mediaServerUrl = prefs.getString("MediaServerUrl", "");
        // The key keeps protocol, host, optional port and path but drops query and fragment, so a
        // server URL with only a different query string maps to the same favorites. A malformed
        // URL is keyed as the raw string.
        try {
            URL url = new URL(mediaServerUrl);
            String serverAddress = url.getProtocol() + "://" + url.getHost();
            // getPort returns -1 when the URL has no explicit port, so no ":" part is added.
            if (url.getPort() != -1)
                serverAddress += ":" + url.getPort();
            serverAddress += url.getPath();
            serverKey = AppUtils.toKey(serverAddress);
        } catch (Exception ex) {
            serverKey = AppUtils.toKey(mediaServerUrl);
        }

        // Favorites are read as strings; on bad JSON the list stays as far as parsing got, and the
        // error is printed.
        String favoritesJson = prefs.getString("Favorites-" + serverKey, "[]");
        try {
            // Odstranim vsetko
            favorites.clear();
            // The list is cleared first so favorites are rebuilt only from the stored array.
            JSONArray json = new JSONArray(favoritesJson);
            for (int i = 0; i < json.length(); i++)
                favorites.add(json.get(i).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // volume control
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // STREAM_MUSIC = 3
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            targetVolume = currentVolume;

            // The clamp keeps the starting target inside the stream's range.
            if (targetVolume > maxVolume)
                targetVolume = maxVolume;
        }

        windowParams = getWindow().getAttributes();
        // Defaults: an ad cycle of 5 plays and a timeout of 0 seconds.
        adsPeriod = prefs.getInt("AdsPeriod", 5);
        adsTimeout = prefs.getInt("AdsTimeout", 0);
        bannerUnitId = getString(R.string.admob_bannerunitid2);
        // The banner unit id always comes from resources, while the interstitial id can be
        // overridden by a preference.
        bannerAdsEnabled = prefs.getBoolean("AdMobBannerAds", false);
        // Falls back to the interstitial id from resources when no override is stored.
        interstitialUnitId = prefs.getString("AdMobInterstitialAdUnitId", getString(R.string.admob_interstitialunitid));
        interstitialAdsEnabled = prefs.getBoolean("AdMobInterstitialAds", false);

        // Only portrait gets a banner at start; in landscape one is loaded when panels open.
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isPortrait)
            loadBannerAd();

        // Does nothing unless interstitial ads are enabled by the preference.
        loadInterstitialAd();

        // These extras describe the item to start with; any of them may be null if the caller did
        // not send it.
        Intent intent = getIntent();
        mediaNo = intent.getStringExtra("MediaNo");
        mediaName = intent.getStringExtra("MediaName");
        mediaUrl = intent.getStringExtra("MediaUrl");
        mediaType = intent.getStringExtra("MediaType");
        playerControl = intent.getStringExtra("PlayerControl");
        headers = intent.getStringExtra("Headers");
        userAgent = intent.getStringExtra("UserAgent");

        // The adapter shares the favorites list object so favorite filtering sees every change
        // made here.
        adapter = new MediaAdapter(this, mediaItems);
        adapter.favorites = favorites;

        footerLayout = findViewById(R.id.footerLayout);
        footerLogo = findViewById(R.id.footerMediaLogo);
        footerMediaName = findViewById(R.id.footerMediaName);
        footerDescription = findViewById(R.id.footerDescription);

        leftLayout = findViewById(R.id.leftLayout);
        rightLayout = findViewById(R.id.rightLayout);
        topMenuLayout = findViewById(R.id.topmenuLayout);
        subMenuLayout = findViewById(R.id.submenuLayout);

        progressBar = findViewById(R.id.progressBar);
        statusBar = findViewById(R.id.statusBar);

        // Create an adaptive TrackSelector
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        // Adaptive selection picks video tracks using the bandwidth measured by the meter.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        playerView = findViewById(R.id.playerView);
        playerView.requestFocus();
        playerView.setControllerVisibilityListener(new ControllerVisibilityListener(this));

        // create player instance
        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
        // Only the error and state callbacks do anything; they drive the control button icon, the
        // progress bar, retries and playback reporting.
        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onSeekProcessed() {

            }

            // Errors 1 and 2 restart the same source; from the third on, failure is reported and a
            // toast is shown. Setting lastPlayedNo also stops a later READY for the same item from
            // reporting success.
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                buffering = false;
                controlButton.setImageResource(R.drawable.control_play_48dp);

                // Zobrazim chybu
                errorCount++;
                // errorCount is reset only by a READY state while playing, so a source that never
                // plays reports failure again on every further error.
                if (errorCount >= 3) {
                    lastPlayedNo = mediaNo;

                    // report playback result
                    MediaPlaybackStarter.reportPlayback(
                            MainPlayer.this,
                            lastPlayedNo,
                            "fail",
                            "exoplayer"
                    );

                    Toast.makeText(MainPlayer.this, getString(R.string.player_Error), Toast.LENGTH_LONG).show();
                } else
                    MediaPlaybackStarter.startPlayback(MainPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");
            }

            // Maps the playback state to the play/pause icon and the progress bar, and keeps the
            // buffering flag and success reporting in step with it.
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // STATE_IDLE: The player does not have any media to play.
                // STATE_BUFFERING: The player is not able to immediately play from its current position. This state typically occurs when more data needs to be loaded.
                // STATE_READY: The player is able to immediately play from its current position.
                // STATE_ENDED: The player has finished playing the media.
                switch (playbackState) {
                    case Player.STATE_IDLE:
                    case Player.STATE_BUFFERING:
                        controlButton.setImageResource(R.drawable.control_play_48dp);
                        progressBar.setVisibility(View.VISIBLE);
                        break;

                    case Player.STATE_READY:
                        // Ready and playing: errors are forgotten, playing is set (which enables
                        // menuScreenMode), and success is reported once per media number.
                        if (playWhenReady) {
                            errorCount = 0;
                            playing = true;
                            buffering = false;
                            controlButton.setImageResource(R.drawable.control_pause_48dp);
                            progressBar.setVisibility(View.GONE);

                            if (!lastPlayedNo.equals(mediaNo)) {
                                lastPlayedNo = mediaNo;

                                // report playback result
                                MediaPlaybackStarter.reportPlayback(
                                        MainPlayer.this,
                                        lastPlayedNo,
                                        "ok",
                                        "exoplayer"
                                );
                            }
                        } else {
                            // Ready but held: onPause, a phone call or a pause press land here,
                            // and onResume uses this flag to resume.
                            buffering = true;
                            controlButton.setImageResource(R.drawable.control_play_48dp);
                        }
                        break;

                    // When a source ends, only .bin and .ts names are restarted.
                    // URLUtil.guessFileName falls back to a .bin name when it cannot find an
                    // extension, so URLs without a recognizable file name are restarted too.
                    case Player.STATE_ENDED:
                        buffering = false;
                        controlButton.setImageResource(R.drawable.control_play_48dp);

                        // mediaType is not passed, so the restart decision rests only on the URL.
                        String fileName = URLUtil.guessFileName(mediaUrl, null, null);
                        if (fileName.endsWith(".bin") || fileName.endsWith(".ts")) {
                            MediaPlaybackStarter.startPlayback(MainPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");
                        }
                        break;

                    default:
                        controlButton.setImageResource(R.drawable.control_play_48dp);
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        // A non-positive timeout keeps the ExoPlayer controller on screen until it is hidden
        // explicitly.
        playerView.setControllerShowTimeoutMs(-1);
        playerView.setPlayer(player);

        mediaList = findViewById(R.id.MediaList);
        mediaList.setAdapter(adapter);

        categoryButton = findViewById(R.id.CategoryButton);
        favoriteButton = findViewById(R.id.menuFavorite);
        recordButton = findViewById(R.id.menuRecordMode);
        controlButton = findViewById(R.id.ControlButton);

        // set favorite icon
        if (favorites.contains(mediaNo))
            favoriteButton.setImageResource(R.drawable.baseline_favorite_black_24);
        else
            favoriteButton.setImageResource(R.drawable.baseline_favorite_border_black_24);

        // set record icon
        recordMediaNo = prefs.getString("RecordMediaNo", "");
        // A recording is restored only if both saved values are non-empty and one of the two
        // services is running; in every other case all three recording fields are reset.
        recordMediaUrl = prefs.getString("RecordMediaUrl", "");
        if (recordMediaNo != null && !recordMediaNo.equals("")) {
            if (recordMediaUrl != null && !recordMediaUrl.equals("")) {
                // The new RecordResultReceiver is assigned to the running service's static field
                // so its later results reach this instance.
                if (AppUtils.isServiceRunning(this, HLSRecordService.class)) {
                    recording = true;
                    recordButton.setImageResource(R.drawable.baseline_fiber_dvr_red_24);
                    HLSRecordService.recordReceiver = new RecordResultReceiver(new Handler(Looper.getMainLooper()));
                } else if (AppUtils.isServiceRunning(this, FileDownloadService.class)) {
                    recording = true;
                    recordButton.setImageResource(R.drawable.baseline_fiber_dvr_red_24);
                    FileDownloadService.recordReceiver = new RecordResultReceiver(new Handler(Looper.getMainLooper()));
                } else {
                    recording = false;
                    recordMediaNo = "";
                    recordMediaUrl = "";
                }
            } else {
                recording = false;
                recordMediaNo = "";
                recordMediaUrl = "";
            }
        } else {
            recording = false;
            recordMediaNo = "";
            recordMediaUrl = "";
        }

        // Opening the item that is being recorded plays the recorded file.
        if (recordMediaNo.equals(mediaNo) && !recordMediaUrl.equals("") && recording) {
            mediaUrl = recordMediaUrl;
            mediaType = null;
        }

        // start playback
        MediaPlaybackStarter.startPlayback(this, player, mediaUrl, mediaType, headers, userAgent, "true");

        // The detector gets this activity as both gesture and double-tap listener; onTouchEvent
        // feeds it.
        gestureDetector = new GestureDetectorCompat(this, this);
        gestureDetector.setOnDoubleTapListener(this);

        if (isLandscape())
            setSystemUiHidden(true);

        // The receiver is registered here and unregistered in onDestroy.
        IntentFilter phoneStateIntentFilter = new IntentFilter();
        phoneStateIntentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(phoneStateReceiver, phoneStateIntentFilter);

        mediaList.setOnItemClickListener(new ItemClickListener(this));

        mediaList.setOnItemLongClickListener(new ItemLongClickListener(this));

        // ponecham iba media s typom prehravaca z tohto zoznamu
        List<String> playerControls = new ArrayList<String>();
        // Only items whose playerType is in this list stay in mediaItems; all others are removed.
        playerControls.add("defaultplayer");
        playerControls.add("mainplayer");
        playerControls.add("mediaplayer");
        playerControls.add("vitamioplayer");
        playerControls.add("backgroundplayer");
        playerControls.add("defaultserviceplayer");
        playerControls.add("vitamioserviceplayer");

        // The loop finds the starting item's position while filtering. If mediaNo is not found,
        // currentIndex stays 0.
        for (int i = 0; i < mediaItems.size(); i++) {
            if (!playerControls.contains(mediaItems.get(i).playerType)) {
                // Stepping i back after a removal checks the element that slid into this slot.
                mediaItems.remove(i);
                i--;
            } else {
                // The match is recorded at its final position, because removals of later items do
                // not shift earlier ones.
                if (mediaItems.get(i).no.equals(mediaNo)) {
                    currentIndex = i;
                    mediaList.setSelection(currentIndex);
                }
            }
        }
    }

    /**
     * Releases the player, detaches this instance from the recording services, cancels ad work and
     * unregisters the phone receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (player != null) {
            player.stop();
            player.release();
        }

        // While a recording has both a media number and a file it keeps running after the activity
        // ends; onCreate reconnects to it through the saved preferences.
        if (recording) {
            // The static receivers are cleared so the services stop sending results to this
            // destroyed activity.
            FileDownloadService.recordReceiver = null;
            HLSRecordService.recordReceiver = null;

            // A recording that never reported a file is stopped outright.
            if (recordMediaNo.equals("") || recordMediaUrl.equals("")) {
                recordMediaNo = "";
                recordMediaUrl = "";
                stopService(new Intent(MainPlayer.this, FileDownloadService.class));
                stopService(new Intent(MainPlayer.this, HLSRecordService.class));
            }
        }

        if (adRetryHandler != null) {
            adRetryHandler.removeCallbacksAndMessages(null);
            adRetryHandler = null;
        }

        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        if (interstitialAd != null)
            interstitialAd = null;

        // Clearing the shared state lets the next instance react to the first phone state it
        // receives.
        if (phoneState != null && !phoneState.equals(""))
            phoneState = "";

        // unregisterReceiver throws if the receiver is not registered, so the call is guarded.
        try {
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Double tap toggles the side panels and system bars.
     */
    @Override
    public boolean onDoubleTap(MotionEvent event) {
        if (isUiVisible())
            hideControls();
        else
            showControls();
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return true;
    }

    /**
     * Records the start height used by onScroll's step logic; returning true lets the detector go
     * on to report scroll and fling.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        touchStartY = event.getRawY();
        return true;
    }

    /**
     * Horizontal flings longer than 100 px and faster than 100 px/s open panels: rightward calls
     * showRightPanel and leftward calls showLeftPanel. Any fling with both events present is
     * consumed, whether or not it crossed the thresholds.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            if (e1 == null || e2 == null)
                return false;

            boolean result = false;
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();

            // The larger of the two movements decides the direction, so a diagonal fling counts as
            // one direction only.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                // horizontal swipe
                if ((Math.abs(diffX) > 100) && (Math.abs(velocityX) > 100)) {
                    if (diffX > 0) {
                        showRightPanel();
                    } else {
                        showLeftPanel();
                    }
                }

                result = true;
            } else {
                // vertical swipe
                if ((Math.abs(diffY) > 100) && (Math.abs(velocityY) > 100)) {
                    if (diffY > 0) {
                    } else {
                    }
                }

                result = true;
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Maps remote, media and number keys to the same actions as the buttons. Each handled key
     * returns true, and unmatched keys reach the Activity default.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // TECLA DPAD UP / CHANNEL UP
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
            // Up and channel-up preview the next item, down and channel-down the previous; d-pad
            // left and right adjust the volume.
            RightButton(null);
            return true;
        }

        // TECLA DPAD DOWN / CHANNEL DOWN
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            LeftButton(null);
            return true;
        }

        // TECLA VOLUME UP
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            VolUpButton(null);
            return true;
        }

        // TECLA VOLUME DOWN
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            VolDownButton(null);
            return true;
        }

        // TECLA MUTE
        if (keyCode == KeyEvent.KEYCODE_MUTE) {
            menuMute(null);
            return true;
        }

        // TECLA MEDIA PLAY_PAUSE
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            ControlButton(null);
            return true;
        }

        // TECLA MEDIA RECORD
        if (keyCode == KeyEvent.KEYCODE_MEDIA_RECORD || keyCode == KeyEvent.KEYCODE_DVR) {
            menuRecordMode(null);
            return true;
        }

        // TECLA MEDIA PLAY
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            player.setPlayWhenReady(true);
            return true;
        }

        // TECLA MEDIA PAUSE
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            player.setPlayWhenReady(false);
            return true;
        }

        // TECLA MEDIA STOP
        if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            player.setPlayWhenReady(false);
            player.stop();
            return true;
        }

        // TECLA MEDIA NEXT
        if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
            RightButton(null);
            return true;
        }

        // TECLA PREVIOUS
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            LeftButton(null);
            return true;
        }

        // TECLA REWIND
        if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            // Rewind steps back 10 seconds, clamped at the start.
            long rewind = player.getCurrentPosition() - 10000;
            if (rewind > 0)
                player.seekTo(rewind);
            else
                player.seekTo(0);
            return true;
        }


        // TECLA FAST FORWARD
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            // Fast forward steps 10 seconds only if that stays before the duration. For live
            // sources ExoPlayer reports an unknown duration as a negative constant, so no seek
            // happens.
            long fastforward = player.getCurrentPosition() + 10000;
            if (fastforward < player.getDuration())
                player.seekTo(fastforward);
            return true;
        }

        // TECLA POWER
        if (keyCode == KeyEvent.KEYCODE_POWER) {
            // A power key delivered here is treated like the exit menu item.
            menuExit(null);
            return true;
        }

        // TECLA BACK
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // footer
            if (footerLayout.getVisibility() == View.VISIBLE) {
                // Back first closes the footer preview, then the panels; a call with a null event
                // closes the controls. A real back press with nothing shown falls through to the
                // Activity default.
                hideFooter();
                Toast.makeText(this, getString(R.string.player_media_Cancel), Toast.LENGTH_SHORT).show();
                return true;
            } else {
                if (isUiVisible()) {
                    hideControls();
                    return true;
                } else {
                    if (event == null) {
                        hideControls();
                        return true;
                    }
                }
            }
        }


        // TECLA MENU
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // With both panels open, menu shows an options dialog; otherwise it opens the panels.
            if (leftLayout.getVisibility() == View.VISIBLE && rightLayout.getVisibility() == View.VISIBLE) {
                List<String> menu = new ArrayList<>();
                if (favorites.contains(mediaNo))
                    menu.add(getString(R.string.player_menu_FavoriteRemove));
                else
                    menu.add(getString(R.string.player_menu_FavoriteAdd));
                menu.add(getString(R.string.player_menu_Record));
                menu.add(getString(R.string.player_menu_Favorite));
                menu.add(getString(R.string.player_menu_Category));
                // OptionsClickListener receives only the clicked position, so the order of these
                // four entries must match what it expects.
                final CharSequence[] items = menu.toArray(new CharSequence[menu.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(MainPlayer.this);
                builder.setTitle(getString(R.string.player_menu_Title));
                builder.setItems(items, new OptionsClickListener(this));
                builder.show();
            } else
                showControls();

            return true;
        }

        // TECLA NUMBER
        if (keyCode == KeyEvent.KEYCODE_1) {
            // Digit keys build a channel number through enterChannelNumber.
            enterChannelNumber("1");
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_2) {
            enterChannelNumber("2");
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_3) {
            enterChannelNumber("3");
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_4) {
            enterChannelNumber("4");
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_5) {
            enterChannelNumber("5");
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_6) {
            enterChannelNumber("6");
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_7) {
            enterChannelNumber("7");
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_8) {
            enterChannelNumber("8");
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_9) {
            enterChannelNumber("9");
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_0) {
            enterChannelNumber("0");
            return true;
        }

        // custom key codes
        if (keyCode == 1001) {
            // Codes 1001 to 1003 are matched as plain numbers and dispatch to the screen mode, the
            // favorite toggle and the favorites view.
            menuScreenMode(null);
            return true;
        }

        if (keyCode == 1002) {
            menuFavorite(null);
            return true;
        }

        if (keyCode == 1003) {
            FavoriteButton(null);
            showControls();
            return true;
        }

        // Keys not handled above, including back with nothing to close, go to the Activity
        // default.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Appends a digit and previews the item at the resulting position. Any value at or beyond the
     * list size, or any failure, clears the input, resets currentIndex to 0 and hides the footer.
     * For example, with 50 items "4" previews 4, then "5" previews 45, then "6" gives 456 and
     * resets.
     */
    public final void enterChannelNumber(String digit) {
        if (adapter.getCount() > 0) {
            // Leading zeros vanish when parsed, so "0" then "7" previews position 7.
            numberInput = numberInput + digit;
            try {
                currentIndex = Integer.parseInt(numberInput);
                if (currentIndex < adapter.getCount()) {
                    showMediaInfo();
                } else {
                    numberInput = "";
                    currentIndex = 0;
                    Toast.makeText(this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
                    hideFooter();
                }
            } catch (Exception ex) {
                // Also catches failures thrown by showMediaInfo, not only by parsing.
                numberInput = "";
                currentIndex = 0;
                Toast.makeText(this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
                hideFooter();
            }
        } else
            Toast.makeText(this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the footer, forgets any typed digits and cancels the pending hide, so a later preview
     * starts fresh.
     */
    public final void hideFooter() {
        numberInput = "";
        footerLayout.setVisibility(View.INVISIBLE);

        if (hideFooterRunnable != null)
            mainHandler.removeCallbacks(hideFooterRunnable);
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    /**
     * Stops playback while the activity is hidden; the READY callback then marks buffering, and
     * onResume restarts from that state.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;

        if (player != null) {
            if (player.getPlayWhenReady())
                player.setPlayWhenReady(false);
        }
        // Hiding the footer also throws away any channel number in progress.
        hideFooter();
    }

    /**
     * Resumes only if the player was left ready but held; a player that had stopped or failed
     * stays as it is.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        if (player != null) {
            if (buffering) {
                player.setPlayWhenReady(true);
            }
        }
    }

    /**
     * Vertical drags adjust brightness, channel or volume, chosen by which third of the screen the
     * drag started in. Each step needs another dead zone of travel since the last step. Nothing
     * happens while panels are open or when the drag starts in the top band.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        try {
            if (e1 == null || e2 == null)
                return false;

            boolean result = false;
            int step = 10;

            // Returning false while panels are shown keeps these adjustments from firing while
            // menus are in use.
            if (isUiVisible())
                return false;

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // The dead zone is one twentieth of the screen height; for example 1920 px gives 96
            // px.
            int deadZone = Math.round(displayMetrics.heightPixels / 20.0F);
            // The width is divided as an integer before conversion; for example 1080 px gives
            // thirds at 360 and 720.
            float thirdW = displayMetrics.widthPixels / 3;

            // Drags that start inside the top band are ignored, so a pull from the top edge does
            // not change anything.
            if (e1.getRawY() < deadZone)
                return false;

            // Positive when the finger is above the last step point.
            float diffY = touchStartY - e2.getRawY();

            // Only mostly vertical drags count; the sign of the whole drag since touch-down picks
            // up or down.
            if (Math.abs(e1.getRawY() - e2.getRawY()) > Math.abs(e1.getRawX() - e2.getRawX())) {
                // SWIPE BRIGHTNESS / VOLUME
                if ((e1.getRawY() - e2.getRawY()) > 0) {
                    // With a 96 px dead zone, a 300 px upward drag gives three steps as
                    // touchStartY moves forward each time.
                    if (diffY > deadZone) {
                        touchStartY = e2.getRawY();

                        // The starting X, not the current X, picks the third, so sliding sideways
                        // mid-drag does not switch actions.
                        if (e1.getRawX() < thirdW) {
                            // Zvysim jas
                            brightness += step;
                            if (brightness > 100)
                                brightness = 100;

                            statusBar.setText(getString(R.string.player_Brightness, String.valueOf(brightness)));
                            // Brightness 100 maps to a window brightness of 1.0, and the floor of
                            // 10 maps to 0.1.
                            windowParams.screenBrightness = brightness / 100;
                            getWindow().setAttributes(windowParams);
                        } else if (e1.getRawX() < thirdW * 2) {
                            // The middle third only previews the next or previous item, like the
                            // channel keys.
                            RightButton(null);
                        } else {
                            // Zvysim volume
                            if (audioManager != null) {
                                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                targetVolume = currentVolume;
                                targetVolume = targetVolume + 1;

                                if (targetVolume > maxVolume)
                                    targetVolume = maxVolume;
                                try {
                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                statusBar.setText(getString(R.string.player_Volume, String.valueOf(targetVolume)));
                            }
                        }
                    }
                } else {
                    // Same step rule for downward drags, using the distance below the last step
                    // point.
                    if (diffY * -1 > deadZone) {
                        touchStartY = e2.getRawY();

                        if (e1.getRawX() < thirdW) {
                            // Znizim jas
                            brightness -= step;
                            // Brightness stops at 10, so the window never goes fully dark, though
                            // the status text then shows 0.0.
                            if (brightness < 10) {
                                brightness = 10;
                                statusBar.setText(getString(R.string.player_Brightness, String.valueOf(0.0)));
                            } else
                                statusBar.setText(getString(R.string.player_Brightness, String.valueOf(brightness)));

                            windowParams.screenBrightness = brightness / 100;
                            getWindow().setAttributes(windowParams);
                        } else if (e1.getRawX() < thirdW * 2) {
                            LeftButton(null);
                        } else {
                            // Znizim volume
                            if (audioManager != null) {
                                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                targetVolume = currentVolume;
                                targetVolume = targetVolume - 1;

                                if (targetVolume < 0)
                                    targetVolume = 0;

                                try {
                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                statusBar.setText(getString(R.string.player_Volume, String.valueOf(targetVolume)));
                            }
                        }
                    }
                }

                result = true; // consumed
            }

            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return true;
    }

    /**
     * The status text shows only while a finger is down and is cleared when it lifts, so swipe
     * feedback disappears at the end of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Be sure to call the superclass implementation
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_UP) {
            statusBar.setVisibility(View.INVISIBLE);
            statusBar.setText("");
        } else if (action == MotionEvent.ACTION_DOWN) {
            statusBar.setVisibility(View.VISIBLE);
        }
        return super.onTouchEvent(event);
    }

    // BUTTON click : Pause/Play
    public void ControlButton(View v) {
        // While a preview footer is shown, this cancels the preview instead of toggling playback.
        if (footerLayout.getVisibility() == View.VISIBLE) {
            hideFooter();
            Toast.makeText(this, getString(R.string.player_media_Cancel), Toast.LENGTH_SHORT).show();
            return;
        }

        // A player set to play is paused; a held player resumes; an idle player has nothing to
        // resume and goes through playWithAd, with an invalid currentIndex first reset to 0.
        if (player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
        } else {
            // A stopped or never started player is idle and has nothing to resume, so the
            // current item is played again.
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                // With an empty list, pressing play on an idle player does nothing.
                if (adapter.getCount() > 0) {
                    if (currentIndex < 0 || currentIndex >= adapter.getCount())
                        currentIndex = 0;
                    playWithAd();
                }
            } else
                player.setPlayWhenReady(true);
        }
    }

    // BUTTON click : Previous
    public void LeftButton(View v) {
        // Moves the preview one item back, wrapping from 0 or -1 to the last item; for example
        // with 10 items, 0 becomes 9.
        if (adapter.getCount() > 0) {
            int index = currentIndex;
            if (index <= 0)
                index = adapter.getCount();

            index = index - 1;
            currentIndex = index;
            showMediaInfo();
        } else
            Toast.makeText(this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
    }

    // BUTTON click : Next
    public void RightButton(View v) {
        if (adapter.getCount() > 0) {
            // Moves the preview one item forward, wrapping from the last item to 0; -1 also
            // becomes 0.
            if (currentIndex < adapter.getCount() - 1) {
                currentIndex++;
            } else {
                currentIndex = 0;
            }
            showMediaInfo();
        } else
            Toast.makeText(this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
    }

    // BUTTON click : Volume down
    public void VolDownButton(View v) {
        // Lowers the stream by one step, clamped at 0, with the system volume UI shown; any mute
        // state is dropped.
        if (audioManager != null) {
            muted = false;
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            targetVolume = currentVolume;
            targetVolume = targetVolume - 1;

            if (targetVolume < 0)
                targetVolume = 0;
            try {
                // setStreamVolume can throw, for example when the platform refuses volume changes,
                // so failures are only printed.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, AudioManager.FLAG_SHOW_UI);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // BUTTON click : Volume up
    public void VolUpButton(View v) {
        if (audioManager != null) {
            muted = false;
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            targetVolume = currentVolume;
            targetVolume = targetVolume + 1;

            if (targetVolume > maxVolume)
                targetVolume = maxVolume;
            try {
                // Same as volume down but raises by one, clamped at maxVolume.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, AudioManager.FLAG_SHOW_UI);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Called on leftward flings. If leftLayout is shown it closes everything when rightLayout is
     * hidden, otherwise it hides only leftLayout. If leftLayout is hidden it shows rightLayout
     * with both menu bars and brings up the banner.
     */
    public final void showLeftPanel() {
        if (leftLayout.getVisibility() == View.VISIBLE) {
            if (rightLayout.getVisibility() == View.INVISIBLE) { // zavrie vsetko
                hideControls();
            } else {
                leftLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            rightLayout.setVisibility(View.VISIBLE);
            subMenuLayout.setVisibility(View.VISIBLE);
            topMenuLayout.setVisibility(View.VISIBLE);

            if (adMobLayout != null && adView != null) {
                adMobLayout.setVisibility(View.VISIBLE);
            } else if (bannerAdsEnabled) {
                loadBannerAd();
            }
        }
    }

    /**
     * Called on rightward flings. If rightLayout is shown it closes everything when leftLayout is
     * hidden, otherwise it hides rightLayout and both menu bars. If rightLayout is hidden it shows
     * leftLayout and the banner.
     */
    public final void showRightPanel() {
        if (rightLayout.getVisibility() == View.VISIBLE) {
            if (leftLayout.getVisibility() == View.INVISIBLE) { // zavrie vsetko
                hideControls();
            } else {
                rightLayout.setVisibility(View.INVISIBLE);
                subMenuLayout.setVisibility(View.INVISIBLE);
                topMenuLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            leftLayout.setVisibility(View.VISIBLE);
            if (adMobLayout != null && adView != null) {
                adMobLayout.setVisibility(View.VISIBLE);
            } else if (bannerAdsEnabled) {
                loadBannerAd();
            }
        }
    }


    /**
     * Hides all four panels. System bars and the banner are hidden only in landscape, so a
     * portrait banner stays visible.
     */
    public final void hideControls() {
        if (isLandscape())
            setSystemUiHidden(true);

        leftLayout.setVisibility(View.INVISIBLE);
        rightLayout.setVisibility(View.INVISIBLE);
        topMenuLayout.setVisibility(View.INVISIBLE);
        subMenuLayout.setVisibility(View.INVISIBLE);

        // adMobLayout is still null if no banner has ever been loaded.
        if (adMobLayout != null && isLandscape())
            adMobLayout.setVisibility(View.GONE);
    }

    /**
     * Shows all panels and the system bars, then reuses the existing banner or loads one if
     * banners are enabled.
     */
    public final void showControls() {
        setSystemUiHidden(false);

        leftLayout.setVisibility(View.VISIBLE);
        rightLayout.setVisibility(View.VISIBLE);
        topMenuLayout.setVisibility(View.VISIBLE);
        subMenuLayout.setVisibility(View.VISIBLE);

        // A banner that failed to load still has a non-null adView, so this path only shows its
        // container and does not reload.
        if (adMobLayout != null && adView != null) {
            adMobLayout.setVisibility(View.VISIBLE);
        } else if (bannerAdsEnabled) {
            loadBannerAd();
        }
    }

    /**
     * True when either side panel is shown; the top and sub menus are not checked.
     */
    public final boolean isUiVisible() {
        boolean visible = false;

        if (leftLayout.getVisibility() == View.VISIBLE)
            visible = true;
        else if (rightLayout.getVisibility() == View.VISIBLE)
            visible = true;

        return visible;
    }

    /**
     * Plays currentIndex, with an interstitial first when ads are enabled and loaded, adsPeriod is
     * positive, the counter has run out and the timeout since the last ad has passed. For example
     * with adsPeriod 5: an ad sets the counter to 5 and the decrement leaves 4, the next four
     * plays count it down to 0, and the sixth play may show an ad again.
     */
    public final void playWithAd() {
        boolean playWithAd = interstitialAdsEnabled && interstitialAd != null;
        if (playWithAd) {
            if (adsPeriod > 0) {
                // Main.nextInterstitialTime is in epoch seconds and shared with the rest of the
                // app, so an ad shown elsewhere also delays ads here.
                if (adCounter > 0 || Main.nextInterstitialTime >= System.currentTimeMillis() / 1000L) {
                    playWithAd = false;
                }

                if (playWithAd) {
                    if (interstitialAd.isLoaded()) {
                        // The next allowed time is now plus adsTimeout seconds; with the default
                        // 0, only the counter limits ads.
                        Main.nextInterstitialTime = System.currentTimeMillis() / 1000L + adsTimeout;
                        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.admob_loading), true);
                        progressDialog.show();
                        new Handler(Looper.getMainLooper()).postDelayed(new InterstitialRunnable(this, progressDialog), 1000);
                        // This branch does not call playMedia; in this class, playback after the
                        // ad comes from the interstitial listener's onAdClosed.
                        adCounter = adsPeriod;
                    } else {
                        // The ad is not ready, for example after a failed load, so it is requested
                        // again and the item plays at once.
                        interstitialAdsEnabled = false;
                        AdRequest adRequest = MediaPlaybackStarter.createAdRequest(this);
                        interstitialAd.loadAd(adRequest);
                        playMedia(currentIndex);
                    }
                } else {
                    playMedia(currentIndex);
                }

                // The decrement runs on every play in the counted path, which turns a freshly set
                // adsPeriod into adsPeriod minus 1.
                adCounter--;
            } else {
                playMedia(currentIndex);
            }
        } else
            playMedia(currentIndex);
    }

    /**
     * Creates a new smart banner, adds it to the container and requests an ad. Each call adds
     * another AdView, so callers tear down or reuse the old one first. A failed load schedules a
     * retry after 60 seconds.
     */
    public final void loadBannerAd() {
        if (bannerAdsEnabled) {
            adMobLayout = findViewById(R.id.adMobView);
            adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(bannerUnitId);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // Each failure replaces the retry handler reference; teardown code cancels
                    // work only through the handler stored last.
                    adRetryHandler = new Handler(Looper.getMainLooper());
                    adRetryHandler.postDelayed(new AdRetryRunnable(MainPlayer.this), 60000);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adMobLayout.setVisibility(View.VISIBLE);
                }
            });
            adMobLayout.addView(adView);
            AdRequest adRequest = MediaPlaybackStarter.createAdRequest(this);
            adView.loadAd(adRequest);
        }
    }

    /**
     * Creates an interstitial and starts loading it. The enabled flag is cleared now and set again
     * by the listener when loading succeeds or fails, so playWithAd does not try an ad that is
     * still loading.
     */
    public final void loadInterstitialAd() {
        if (interstitialAdsEnabled) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(interstitialUnitId);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // After the ad closes, the next one is requested and the selected item starts
                    // playing, which finishes the deferred play from playWithAd.
                    if (interstitialAd != null) {
                        interstitialAdsEnabled = false;
                        AdRequest adRequest = MediaPlaybackStarter.createAdRequest(MainPlayer.this);
                        interstitialAd.loadAd(adRequest);
                        playMedia(currentIndex);
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // A failure still sets the flag, so playWithAd later finds the ad not loaded,
                    // requests it again and plays without it.
                    interstitialAdsEnabled = true;
                }

                @Override
                public void onAdLoaded() {
                    interstitialAdsEnabled = true;
                }
            });
            interstitialAdsEnabled = false;
            AdRequest adRequest = MediaPlaybackStarter.createAdRequest(this);
            interstitialAd.loadAd(adRequest);
        }
    }


    /**
     * Swaps the custom panels for ExoPlayer's built-in controller, which stays up because onCreate
     * set a non-positive show timeout.
     */
    public void menuControlBar(View v) {
        leftLayout.setVisibility(View.INVISIBLE);
        rightLayout.setVisibility(View.INVISIBLE);
        topMenuLayout.setVisibility(View.INVISIBLE);
        subMenuLayout.setVisibility(View.INVISIBLE);
        if (playerView != null) {
            playerView.setUseController(true);
            playerView.showController();
        }
    }

    /**
     * Exits on a second call made while the flag from the first call is still set; the first call
     * shows a hint and posts ExitRunnable after 2000 ms.
     */
    public void menuExit(View v) {
        if (exiting) {
            // Killing the process skips normal activity teardown, so onDestroy's cleanup may not
            // run.
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            exiting = true;
            Toast.makeText(this, getString(R.string.main_exit_Message), Toast.LENGTH_SHORT).show();
            new Handler(Looper.getMainLooper()).postDelayed(new ExitRunnable(this), 2000);
        }
    }

    /**
     * Mute sets the stream to 0 but leaves targetVolume alone; unmute writes targetVolume back.
     * For example target 7, mute gives 0 and unmute gives 7 again.
     */
    public void menuMute(View v) {
        if (audioManager != null) {
            if (muted) { // unmute
                muted = false;
                try {
                    // If the volume was changed outside this class while muted, unmute still
                    // restores the older targetVolume.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, AudioManager.FLAG_SHOW_UI);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else { // mute
                muted = true;
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stops playback here, stops any running PopupPlayer service, then posts PopupRunnable after
     * 500 ms.
     */
    public void menuPopup(View v) {
        player.setPlayWhenReady(false);
        player.stop();

        // Stopping the service first means a popup that was already running is replaced rather
        // than kept.
        stopService(new Intent(this, PopupPlayer.class));
        new Handler(Looper.getMainLooper()).postDelayed(new PopupRunnable(this), 500);
    }

    /**
     * Without the record permission it only requests it. While recording it stops both services
     * and clears the state. Otherwise it starts an HLS recording for HTTP(S) m3u8 sources or a
     * file download for any other non-local source; local paths are refused.
     */
    public void menuRecordMode(View v) {
        if (MediaPlaybackStarter.hasRecordPermission(this)) {
            if (recording) { // Zastavim nahravanie
                recording = false;
                recordMediaNo = "";
                recordMediaUrl = "";
                recordButton.setImageResource(R.drawable.baseline_fiber_dvr_black_24);
                stopService(new Intent(MainPlayer.this, FileDownloadService.class));
                stopService(new Intent(MainPlayer.this, HLSRecordService.class));
            } else { // Zacnem nahravat
                // Recording starts only while the player is set to play.
                if (player.getPlayWhenReady()) {
                    // Ak je to HLS play list m3u8
                    if (mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://")) {
                        // An m3u8 source is detected by the URL text or by mediaType; other
                        // HTTP(S) sources fall through to the download path.
                        if (mediaUrl.contains(".m3u8") || (mediaType != null && mediaType.equals("m3u8"))) {
                            recording = true;
                            recordMediaNo = mediaNo;
                            // The file path stays empty until the service reports one, so
                            // playMedia keeps using the live source until then.
                            recordMediaUrl = "";
                            recordButton.setImageResource(R.drawable.baseline_fiber_dvr_red_24);
                            progressBar.setVisibility(View.VISIBLE);
                            player.setPlayWhenReady(false);
                            player.stop();
                            buffering = false;
                            stopService(new Intent(this, HLSRecordService.class));
                            // The record runnable is posted 500 ms after the old service is
                            // stopped.
                            new Handler(Looper.getMainLooper()).postDelayed(new RecordHlsRunnable(this), 500);
                            return;
                        }
                    }

                    // Any URL not starting with "/" is treated as downloadable, including non-HTTP
                    // schemes.
                    if (!mediaUrl.startsWith("/")) { // Stiahnem file podla url
                        AppUtils.showDialog(this, getString(R.string.downloadservice_information_Title), getString(R.string.downloadservice_information_Message), getString(android.R.string.ok), null, null, null);
                        recording = true;
                        recordMediaNo = mediaNo;
                        recordMediaUrl = "";
                        recordButton.setImageResource(R.drawable.baseline_fiber_dvr_red_24);
                        progressBar.setVisibility(View.VISIBLE);
                        player.setPlayWhenReady(false);
                        player.stop();
                        buffering = false;
                        stopService(new Intent(this, FileDownloadService.class));
                        new Handler(Looper.getMainLooper()).postDelayed(new RecordDownloadRunnable(this), 500);
                    } else {
                        // Absolute local paths cannot be recorded.
                        Toast.makeText(this, getString(R.string.recordservice_BroadcastNotSupported), Toast.LENGTH_SHORT).show();
                    }
                } else { // Ak neprehravam nedam nahravat
                    Toast.makeText(this, getString(R.string.recordservice_BroadcastNotSelected), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            MediaPlaybackStarter.requestRecordPermission(this);
        }
    }

    /**
     * Passes the theme flag so the sleep dialog matches the light or dark style.
     */
    public void menuSleepMode(View v) {
        SleepModeHelper.show(this, darkTheme);
    }

    /**
     * Read fresh from resources each time, so it reflects the orientation after a configuration
     * change.
     */
    public final boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Hides or shows the navigation and status bars through the player view's visibility flags,
     * keeping any other bits already in systemUiFlags.
     */
    public final void setSystemUiHidden(boolean hidden) {
        if (hidden) {
            systemUiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            systemUiFlags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            systemUiFlags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        // The flags are applied to playerView, so they depend on that view staying attached and
        // visible.
        playerView.setSystemUiVisibility(systemUiFlags);
    }
}
