/*
 * Full-screen channel player that plays one media entry with ExoPlayer and lets the user move
 * through a filtered list of entries using on-screen buttons, remote keys, number keys, swipes and
 * flings, with an overlay of control panels, a category spinner and a search box. Entries come
 * from MainActivity's static store and favorites: refreshList fills visibleItems, the adapter
 * built over that list exposes mediaAdapter.items, and currentIndex points into it. Switching goes
 * through playWithAds, which may show an interstitial, and then playMedia, which stops the player,
 * copies the entry into the media fields and either replays a local recording or hands the entry
 * to LinkResolver. Recording state is shared with the download and HLS record services through
 * their static resultReceiver. onCreate must run first, because every other method relies on the
 * views, prefs, uiHandler and player it assigns.
 */
package net.cyravio.free.mediaservice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.cyravio.free.R;
import net.cyravio.free.ui.MainActivity;
import net.cyravio.free.cast.FileDownloadService;
import net.cyravio.free.cast.HlsRecordService;

import org.json.JSONArray;

import app.ui.list.CategoryAdapter;
import app.ui.list.MediaCategory;
import app.ui.list.MediaEntry;
import app.ui.list.MediaListAdapter;

import app.proxy.LinkResolver;
import app.proxy.AppUtils;
import app.proxy.MediaUtils;
import app.proxy.PhonePlayer;
import app.proxy.ReportUtils;
import app.proxy.SleepTimerDialog;

import app.callback.GenericClickListener;

import controls.ControlClickListener;
import controls.MenuClickListener;
import controls.RecordStartTask;
import controls.ControllerVisibilityListener;
import controls.HideControlsTask;
import ads.PlayerAdLoadCallback;
import controls.ItemClickListener;
import controls.ItemLongClickListener;
import controls.SearchEditorActionListener;

public class PlayerActivity
        extends Activity
        implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Variables
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // ===============================================================================================
    // state variables
    // ===============================================================================================
    public final ArrayList<MediaEntry> visibleItems = new ArrayList<>();
    /**
     * Main-looper handler created in onCreate. Footer hiding, number entry and search debouncing
     * all post their delayed work through it.
     */
    public Handler uiHandler = null;
    /**
     * The single pending delayed task. Posting a new footer-hide or search task first removes this
     * one, so only the most recent request fires.
     */
    public Runnable pendingRunnable = null;
    /**
     * Number of playWithAds calls between interstitials. Zero or less turns interstitials off even
     * when they are enabled.
     */
    public int adsPeriod = 5;
    /**
     * Seconds added to MainActivity.nextAdTime after an interstitial is triggered, giving a
     * cooldown shared by every player instance.
     */
    public int adsTimeout = 0;
    /**
     * Countdown that playWithAds decrements on each call while interstitials are on. Its starting
     * value of 0 lets the first eligible switch show an ad.
     */
    public int adCounter = 0;
    /**
     * Banner and interstitial switches and unit ids, read from prefs in onCreate.
     * interstitialEnabled is also cleared for the duration of an ad load.
     */
    public boolean bannerEnabled = false;
    public boolean interstitialEnabled = false;
    public String bannerUnitId = null;
    public String interstitialUnitId = null;
    /**
     * Both stay null until loadAdMobBanner runs with the banner enabled, which is why hideControls
     * and onConfigurationChanged check them for null.
     */
    public AdView bannerView = null;
    public RelativeLayout adContainer = null;
    /**
     * Fields describing what is playing now. playMedia overwrites them from the list entry, and a
     * recording redirect replaces the URL with the local playlist and nulls the mime type, headers
     * and user agent.
     */
    public String mediaId = null;
    public String mediaName = null;
    public String mediaUrl = null;
    public String mimeType = null;
    public String playerControl = null;
    public String headers = null;
    public String userAgent = null;
    /**
     * True between onPause and onResume. The record receiver checks it so it never starts playback
     * while the activity is hidden.
     */
    public boolean inBackground = false;
    /**
     * Mirrors !isPlaying from the player listener, so it is true whenever playback stops, not only
     * after a user pause. onPause clears it after pausing so that onResume restarts playback.
     */
    public boolean pausedByUser = false;
    /**
     * Recording state: the media being recorded and the playlist file the service reported.
     * recordMediaUrl stays empty until a service sends one.
     */
    public boolean recording = false;
    /**
     * Consecutive player errors. It is reset on successful playback, and the third error stops the
     * retries.
     */
    public int errorCount = 0;
    /**
     * Index into mediaAdapter.items, or -1 when none. It may step outside the range briefly;
     * showCurrentMedia, playPrevious and playNext wrap it back.
     */
    public int currentIndex = -1;
    /**
     * Digits typed on number keys so far, parsed as a zero-based index. playMedia and the
     * not-found path clear it.
     */
    public String numberInput = "";
    /**
     * Hash of the media server URL, used as the suffix of the favorites preference key so each
     * server keeps its own favorites.
     */
    public String serverKey = null;
    /**
     * Id of the last entry reported as playing, so the "ok" report is sent once per entry rather
     * than on every resume.
     */
    public String lastPlayedId = null;
    public String recordMediaId = null;
    public String recordMediaUrl = null;
    /**
     * Category filter: an empty string means all allowed channels, "*" means favorites, and any
     * other value is a group id.
     */
    public String selectedCategory = null;
    /**
     * Last call state seen by phoneStateReceiver. A broadcast that repeats the same state is
     * ignored.
     */
    public String phoneState = null;
    public boolean darkTheme = false;
    /**
     * Screen brightness percent in steps of 10 from 0 to 100. A negative value stands for
     * automatic brightness.
     */
    public float brightness = 100.0F;
    /**
     * Raw Y of the point vertical swipes are measured from. onDown sets it, and each handled swipe
     * step moves it forward.
     */
    public float touchStartY = 0;
    // ===============================================================================================
    // ui variables
    // ===============================================================================================
    public LinearLayout bottomPanel = null;
    /**
     * Overlay panels that hideControls and showControls toggle together. isControlsVisible only
     * checks controlPanel and listPanel.
     */
    public LinearLayout topPanel = null;
    public LinearLayout listPanel = null;
    public RelativeLayout controlPanel = null;
    /**
     * Footer that previews the entry at currentIndex (logo, number, name, description) before it
     * is played.
     */
    public RelativeLayout footerLayout = null;
    public ImageView footerLogo = null;
    public TextView footerName = null;
    public TextView footerDescription = null;
    /**
     * Title and spinner shown while a new entry loads or buffers, and hidden when the player is
     * ready.
     */
    public TextView infoTitle = null;
    public ProgressBar progressBar = null;
    /**
     * Text line for volume and brightness feedback. onTouchEvent shows it on finger down and
     * clears it on finger up.
     */
    public TextView statusBar = null;
    // ===============================================================================================
    // player variables
    // ===============================================================================================
    public ExoPlayer player = null;
    // ===============================================================================================
    // other variables
    // ===============================================================================================
    public PlayerView playerView = null;
    /**
     * Search box whose text feeds the adapter's filter in refreshList and, after a 250 ms
     * debounce, the search task.
     */
    public EditText searchEdit = null;
    public ListView mediaListView = null;
    public ImageButton playPauseButton = null;
    public ImageButton favoriteButton = null;
    public ImageButton recordButton = null;
    /**
     * Fed from onTouchEvent; this activity itself receives the scroll, fling and tap callbacks.
     */
    public GestureDetector gestureDetector = null;
    /**
     * Private preferences file "DB", holding theme, ads, layout, recording and favorites settings.
     */
    public SharedPreferences prefs = null;
    /**
     * List adapter over visibleItems. Its items list is what currentIndex and every playback
     * method index into.
     */
    public MediaListAdapter mediaAdapter = null;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Class
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public final class PlayerResultReceiver extends ResultReceiver {
        /**
         * Result callback installed as the static resultReceiver of the record services. It is
         * built with a main-looper handler, so onReceiveResult runs on the UI thread and can touch
         * views and the player.
         */
        public PlayerResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        public final void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Code 0 ends recording: state is cleared and the record button turns black again,
            // while the current playback continues.
            if (resultCode == 0) {
                recording = false;
                recordMediaId = "";
                recordMediaUrl = "";
                recordButton.setColorFilter(ContextCompat.getColor(PlayerActivity.this, R.color.colorBlack), PorterDuff.Mode.SRC_IN);
            } else {
                // Code 99 only stores the playlist file the service reports. Playback is not
                // switched, so a later playMedia of the same entry will use it.
                if (recording && (resultCode == 99)) {
                    recordMediaUrl = resultData.getString("playlistFile");
                } else if (recording && (resultCode == 100) && recordMediaId.equals(mediaId) && !player.getPlayWhenReady() && !inBackground && !pausedByUser) {
                    recordMediaUrl = resultData.getString("playlistFile");
                    mediaUrl = recordMediaUrl;
                    mimeType = null;
                    headers = null;
                    userAgent = null;
                    MediaUtils.playMedia(PlayerActivity.this, player, mediaUrl, mimeType, headers, userAgent, "true");
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Menu Functions
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void channelDownButton(View view) {
        // Hides the list and moves the index, then previews the new entry in the footer instead of
        // playing it. showCurrentMedia wraps the index at either end.
        listPanel.setVisibility(View.GONE);
        currentIndex--;
        showCurrentMedia();
    }

    public void channelUpButton(View view) {
        listPanel.setVisibility(View.GONE);
        currentIndex++;
        showCurrentMedia();
    }

    public void volDownButton(View view) {
        // A null view means the call came from a key or a swipe. The volume then changes silently
        // (flag 0); a button tap instead shows the system volume UI. Example: volume 0 minus 1 is
        // clamped to 0.
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1;
        if (volume < 0) volume = 0;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, view == null ? 0 : AudioManager.FLAG_SHOW_UI);
        statusBar.setText(getString(R.string.player_Volume, String.valueOf(volume)));
    }

    public void volUpButton(View view) {
        // Same as volDownButton but capped at the stream maximum. Example: with a maximum of 15
        // and current volume 15, the result stays 15.
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = currentVolume + 1;
        if (volume > maxVolume) volume = maxVolume;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, view == null ? 0 : AudioManager.FLAG_SHOW_UI);
        statusBar.setText(getString(R.string.player_Volume, String.valueOf(volume)));
    }

    public void controlButton(View view) {
        // Pauses if playback is requested. Otherwise, with a non-empty list, it clamps an invalid
        // index to 0 and restarts through playWithAds, so resuming resolves the entry again and
        // may show an ad.
        if (player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
        } else if (mediaAdapter.items.size() > 0) {
            if ((currentIndex < 0) || (currentIndex >= mediaAdapter.items.size()))
                currentIndex = 0;
            playWithAds();
        }
    }

    @OptIn(markerClass = UnstableApi.class)
    public void menuControlBar(View view) {
        // Hides this activity's own overlay and hands control to PlayerView's built-in controller.
        controlPanel.setVisibility(View.GONE);
        bottomPanel.setVisibility(View.GONE);
        topPanel.setVisibility(View.GONE);
        listPanel.setVisibility(View.GONE);
        playerView.setUseController(true);
        playerView.showController();
    }

    public void menuFavorite(View view) {
        toggleFavorite(mediaId);
    }

    public void menuPopup(View view) {
        // Stops playback here, then passes the current entry's id, name, URL, mime type, control,
        // headers and user agent to PhonePlayer with player type popupPlayer, and closes this
        // screen.
        player.setPlayWhenReady(false);
        player.stop();
        MediaEntry item = new MediaEntry("", mediaId, mediaName, "",
                "", mediaUrl, mimeType, "popupPlayer",
                playerControl, "direct", "", "",
                "", headers, userAgent, 0);
        PhonePlayer.play(this, item);
        finish();
    }

    public void menuRecordMode(View view) {
        // Without storage permission only the permission dialog is shown. With it, the button
        // toggles recording: when already recording it clears the state, turns the button black
        // and stops both record services.
        if (MediaUtils.hasStoragePermission(this)) {
            if (recording) {
                recording = false;
                recordMediaId = "";
                recordMediaUrl = "";
                recordButton.setColorFilter(ContextCompat.getColor(PlayerActivity.this, R.color.colorBlack), PorterDuff.Mode.SRC_IN);
                stopService(new Intent(PlayerActivity.this, FileDownloadService.class));
                stopService(new Intent(PlayerActivity.this, HlsRecordService.class));
            } else {
                int resultId;
                // Recording only starts while playback is requested and the URL scheme starts with
                // http (which includes https), rtmp or rtsp; other cases end in a toast.
                if (player.getPlayWhenReady()) {
                    if (mediaUrl.startsWith("http") || mediaUrl.startsWith("rtmp") || mediaUrl.startsWith("rtsp")) {
                        // start recording
                        recording = true;
                        recordMediaId = mediaId;
                        recordMediaUrl = "";
                        recordButton.setColorFilter(ContextCompat.getColor(PlayerActivity.this, R.color.colorRed), PorterDuff.Mode.SRC_IN);
                        // stop now
                        player.setPlayWhenReady(false);
                        player.stop();
                        pausedByUser = false;
                        progressBar.setVisibility(View.VISIBLE);
                        // start recording
                        if (mediaUrl.contains(".m3u8") || "application/vnd.apple.mpegurl".equals(mimeType)) {
                            stopService(new Intent(PlayerActivity.this, HlsRecordService.class));
                            // continue on main thread
                            new Handler(Looper.getMainLooper()).postDelayed(new RecordStartTask(this, 1), 500);
                        } else {
                            AppUtils.showDialog(this, getString(R.string.downloadservice_information_Title), getString(R.string.downloadservice_information_Message), getString(android.R.string.ok), null, null, null);
                            stopService(new Intent(PlayerActivity.this, FileDownloadService.class));
                            // continue on main thread
                            new Handler(Looper.getMainLooper()).postDelayed(new HideControlsTask(this, 1), 500);
                        }
                        // Returns early so the not-supported or not-selected toast below is
                        // skipped once recording has started.
                        return;
                    } else {
                        resultId = R.string.recordservice_BroadcastNotSupported;
                    }
                } else {
                    resultId = R.string.recordservice_BroadcastNotSelected;
                }
                Toast.makeText(PlayerActivity.this, getString(resultId), Toast.LENGTH_SHORT).show();
            }
        } else {
            MediaUtils.showPermissionDialog(this);
        }
    }

    @OptIn(markerClass = UnstableApi.class)
    public void menuScreenMode(View view) {
        String message = "";
        // Steps through the five PlayerView resize modes, wrapping 4 to 0 (4 + 1 = 5 becomes 0),
        // and toasts a label for the new mode.
        int mode = playerView.getResizeMode() + 1;
        if (mode >= 5) mode = 0;
        switch (mode) {
            case 0:
                playerView.setResizeMode(mode);
                message = getString(R.string.screenmode_Origin);
                break;
            case 1:
                playerView.setResizeMode(mode);
                message = getString(R.string.screenmode_Scale);
                break;
            case 2:
                playerView.setResizeMode(mode);
                message = getString(R.string.screenmode_Zoom);
                break;
            case 3:
                playerView.setResizeMode(mode);
                message = getString(R.string.screenmode_Stretch);
                break;
            case 4:
                playerView.setResizeMode(mode);
                message = getString(R.string.screenmode_Zoom);
                break;
            default:
        }
        Toast.makeText(PlayerActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    public void menuSleepMode(View view) {
        SleepTimerDialog.showSleepTimerDialog(this, darkTheme);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Other methods
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public final void playPrevious() {
        // Wraps backwards, so from index 0 it goes to the last entry. Unlike the channel buttons,
        // it plays at once through playWithAds.
        if (mediaAdapter.items.size() > 0) {
            currentIndex--;
            if (currentIndex < 0) currentIndex = mediaAdapter.items.size() - 1;
            playWithAds();
        } else {
            Toast.makeText(PlayerActivity.this, getString(R.string.player_media_NotFound), Toast.LENGTH_SHORT).show();
        }
    }

    public final void playNext() {
        // Wraps forwards, so from the last entry it goes to index 0, then plays through
        // playWithAds.
        if (mediaAdapter.items.size() > 0) {
            currentIndex++;
            if (currentIndex >= mediaAdapter.items.size()) currentIndex = 0;
            playWithAds();
        } else {
            Toast.makeText(PlayerActivity.this, getString(R.string.player_media_NotFound), Toast.LENGTH_SHORT).show();
        }
    }

    public final void enterChannelNumber(String value) {
        if (mediaAdapter.items.size() > 0) {
            // Digits accumulate into one zero-based index. Example with 12 entries: "1" previews
            // entry 1, then "5" makes 15, which is out of range, so the index returns to the
            // selected entry, the digits clear, any pending footer task is cancelled and a
            // not-found toast shows.
            numberInput += value;
            try {
                currentIndex = Integer.parseInt(numberInput);
                if (currentIndex < mediaAdapter.items.size()) {
                    showCurrentMedia();
                } else {
                    footerLayout.setVisibility(View.GONE);
                    currentIndex = mediaAdapter.findSelectedIndex();
                    numberInput = "";
                    if (pendingRunnable != null) uiHandler.removeCallbacks(pendingRunnable);
                    Toast.makeText(PlayerActivity.this, getString(R.string.player_media_NotFound), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ignore) {
            }
        } else {
            Toast.makeText(PlayerActivity.this, getString(R.string.player_media_NotFound), Toast.LENGTH_SHORT).show();
        }
    }

    public final void toggleFavorite(String id) {
        // Edits MainActivity.favoriteIds in place, so the adapter and MainActivity see the change.
        // The toast text is chosen before the list changes, so it describes the action taken.
        ArrayList<String> favorites = MainActivity.favoriteIds;
        Toast.makeText(PlayerActivity.this, getString(favorites.contains(id) ? R.string.main_favorite_Removed : R.string.main_favorite_Added), Toast.LENGTH_SHORT).show();
        if (favorites.contains(id)) {
            favorites.remove(id);
        } else {
            favorites.add(id);
        }
        // id may belong to an entry other than the one playing, so the heart icon is only updated
        // when it matches mediaId.
        if (id.equals(mediaId))
            favoriteButton.setImageResource(favorites.contains(mediaId) ? R.drawable.baseline_favorite_24 : R.drawable.baseline_favorite_border_24);
        // save to primary store
        JSONArray jsonArray = new JSONArray(favorites);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("favorites-" + serverKey, jsonArray.toString());
        editor.apply();
        // refresh data
        mediaAdapter.favoriteIds = favorites;
        refreshList(false);
        MainActivity.refreshPending = true;
    }

    public final void loadAdMobBanner() {
        // Needs the banner switch and a non-empty unit id. The width is converted from pixels to
        // dp for the adaptive size; for example, 1080 px at density 2.75 gives 392 dp.
        if (bannerEnabled && (bannerUnitId != null && !bannerUnitId.isEmpty())) {
            bannerView = new AdView(this);
            DisplayMetrics outMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            float density = outMetrics.density;
            float adWidthPixels = outMetrics.widthPixels;
            int adWidth = (int) (adWidthPixels / density);
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
            bannerView.setAdSize(adSize);
            bannerView.setAdUnitId(bannerUnitId);
            bannerView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The container is only made visible once an ad has actually loaded.
                    adContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    super.onAdFailedToLoad(adError);
                    // After a failed load, a task is posted to run five minutes later (5 * 60 *
                    // 1000 ms).
                    new Handler(Looper.getMainLooper()).postDelayed(new androidx.constraintlayout.helper.widget.ScreenTask(PlayerActivity.this, 20), 5 * 60 * 1000);
                }
            });
            // The container is looked up each time a banner is built, and the new AdView is added
            // to it. adContainer stays null until the first call.
            adContainer = findViewById(R.id.adMobView);
            adContainer.addView(bannerView);
            AdRequest adRequest = MediaUtils.buildAdRequest(prefs);
            bannerView.loadAd(adRequest);
        }
    }

    public final boolean isControlsVisible() {
        // The overlay counts as visible when the control panel or the list panel is shown; the
        // preview footer does not count.
        return (controlPanel.getVisibility() == View.VISIBLE) || (listPanel.getVisibility() == View.VISIBLE);
    }

    public final void refreshList(boolean gotoListPosition) {
        // refresh list
        visibleItems.clear();
        // Rebuilds visibleItems from the shared store for the current category. selectedCategory
        // must not be null, which holds because onCreate copies it from
        // MainActivity.currentFilter.
        if (selectedCategory.isEmpty()) {
            visibleItems.addAll(MainActivity.dataStore.allowedChannels());
        } else if (selectedCategory.equals("*")) {
            visibleItems.addAll(MainActivity.dataStore.sortByIndex(MainActivity.favoriteIds));
        } else {
            visibleItems.addAll(MainActivity.dataStore.channelsInGroup(selectedCategory));
        }
        // filter result
        int selectedIndex;
        List<String> playerItems = new ArrayList<>();
        playerItems.add("backgroundPlayer");
        playerItems.add("mainPlayer");
        playerItems.add("popupPlayer");
        // Drops entries whose player type is not one of the three listed. index-- after a removal
        // keeps the next element from being skipped.
        for (int index = 0; index < visibleItems.size(); index++) {
            if (!playerItems.contains(visibleItems.get(index).playerType)) {
                visibleItems.remove(index--);
            } else if (visibleItems.get(index).mediaId.equals(mediaId) && gotoListPosition) {
                selectedIndex = index;
                currentIndex = selectedIndex;
                mediaListView.setSelection(currentIndex);
            }
        }
        // apply search filter
        if (mediaAdapter.filter == null) {
            mediaAdapter.filter = mediaAdapter.new ItemFilter();
        }
        mediaAdapter.filter.filter(searchEdit.getText().toString());
    }

    public final void showCurrentMedia() {
        if (mediaAdapter.items.size() > 0) {
            // Wraps an out-of-range index. Example with 10 entries: 10 becomes 0 and -1 becomes 9.
            if (currentIndex >= mediaAdapter.items.size()) {
                currentIndex = 0;
            } else if (currentIndex < 0) {
                currentIndex = mediaAdapter.items.size() - 1;
            }
            MediaEntry item = mediaAdapter.items.get(currentIndex);
            // setup logo
            if (item.mediaLogo.isEmpty()) {
                footerLogo.setImageDrawable(null);
            } else {
                Glide
                        .with(getApplicationContext())
                        .load(item.mediaLogo).fitCenter()
                        .dontAnimate().into(footerLogo);
            }
            // setup name
            footerName.setText(String.format(Locale.getDefault(), "%d - %s", currentIndex, item.mediaName));
            // setup description
            footerDescription.setText(item.mediaDescription);
            // show OSD
            footerLayout.setVisibility(View.VISIBLE);
            // Any earlier hide task is replaced, so each key press or swipe restarts the 1.5 s
            // timer before the task runs.
            if (pendingRunnable != null) uiHandler.removeCallbacks(pendingRunnable);
            // submit task
            pendingRunnable = new HideControlsTask(this, 0);
            uiHandler.postDelayed(pendingRunnable, 1500);
        } else {
            Toast.makeText(PlayerActivity.this, getString(R.string.player_media_NotFound), Toast.LENGTH_SHORT).show();
        }
    }

    public final void hideControls() {
        controlPanel.setVisibility(View.GONE);
        bottomPanel.setVisibility(View.GONE);
        topPanel.setVisibility(View.GONE);
        listPanel.setVisibility(View.GONE);
        // The banner is hidden only in landscape; in portrait it stays visible while the overlay
        // is closed.
        if ((adContainer != null) && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            adContainer.setVisibility(View.GONE);
        }
    }

    public final void showControls() {
        controlPanel.setVisibility(View.VISIBLE);
        bottomPanel.setVisibility(View.VISIBLE);
        topPanel.setVisibility(View.VISIBLE);
        listPanel.setVisibility(View.VISIBLE);
        // setup list position
        if ((currentIndex >= 0) && (currentIndex < mediaAdapter.items.size())) {
            mediaListView.setSelection(currentIndex);
        } else {
            mediaListView.setSelection(0);
        }
        // An existing banner is simply shown again. A new one is only built when the banner is
        // enabled and the ads SDK reports it has been initialized.
        if ((adContainer != null) && (bannerView != null)) {
            adContainer.setVisibility(View.VISIBLE);
        } else if (bannerEnabled && MainActivity.adsInitialized.get()) {
            loadAdMobBanner();
        }
    }

    public final void playMedia(int newIndex) {
        // stop player
        player.setPlayWhenReady(false);
        player.stop();
        // reset number
        numberInput = "";
        // check validate
        if ((newIndex >= 0) && (newIndex < mediaAdapter.items.size())) {
            MediaEntry item = mediaAdapter.items.get(newIndex);
            mediaId = item.mediaId;
            mediaName = item.mediaName;
            mediaUrl = item.mediaUrl;
            mimeType = item.mediaType;
            playerControl = item.playerControl;
            headers = item.headers;
            userAgent = item.userAgent;
            // Every field of the entry is copied so menus, favorites, reports and retries act on
            // this entry. The adapter's selectedId moves its highlight.
            favoriteButton.setImageResource(MainActivity.favoriteIds.contains(mediaId) ? R.drawable.baseline_favorite_24 : R.drawable.baseline_favorite_border_24);
            // update UI
            mediaAdapter.selectedId = mediaId;
            mediaAdapter.notifyDataSetChanged();
            infoTitle.setText(mediaName);
            infoTitle.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // play media
            if (recording && recordMediaId.equals(mediaId) && !recordMediaUrl.isEmpty()) {
                mediaUrl = recordMediaUrl;
                mimeType = null;
                headers = null;
                userAgent = null;
                MediaUtils.playMedia(PlayerActivity.this, player, mediaUrl, mimeType, headers, userAgent, "true");
            } else {
                // Other entries go to LinkResolver, which receives the entry and a
                // ControllerVisibilityListener.
                new LinkResolver().resolve(PlayerActivity.this, item, new ControllerVisibilityListener(this));
            }
        } else {
            Toast.makeText(PlayerActivity.this, getString(R.string.player_media_NotFound), Toast.LENGTH_SHORT).show();
        }
    }

    public final void playWithAds() {
        if (interstitialEnabled && (adsPeriod > 0)) {
            // An interstitial is shown only when the countdown has run out, the global cooldown
            // stored in MainActivity.nextAdTime (epoch seconds) has passed, and the ad SDK
            // is ready. Otherwise the channel plays right away.
            if (adCounter <= 0 && MainActivity.nextAdTime < System.currentTimeMillis() / 1000L && MainActivity.adsInitialized.get()) {
                // reset
                adCounter = adsPeriod;
                // An adsTimeout of 0 leaves only the adsPeriod countdown as the gate.
                MainActivity.nextAdTime = (System.currentTimeMillis() / 1000L) + adsTimeout;
                // load ads
                if (interstitialEnabled && (interstitialUnitId != null && !interstitialUnitId.isEmpty())) {
                    // interstitialEnabled is cleared before the load, so a second call during
                    // loading cannot start another ad; the load callback sets it back to true.
                    // playMedia is not called on this path; the load callback handles it.
                    interstitialEnabled = false;
                    AlertDialog progressDialog = MediaUtils.createProgressDialog(this, getString(R.string.admob_loading)).show();
                    AdRequest adRequest = MediaUtils.buildAdRequest(prefs);
                    InterstitialAd.load(this, interstitialUnitId, adRequest, new PlayerAdLoadCallback(this, progressDialog));
                } else {
                    // With no interstitial unit id, the counters are still reset and the channel
                    // plays immediately.
                    playMedia(currentIndex);
                }
            } else {
                playMedia(currentIndex);
            }
            // Runs on every call while interstitials are on, including the one that just reset the
            // counter. With adsPeriod 5: the counter is reset to 5 and drops to 4, the next four
            // calls take it to 0, and the fifth call shows an ad if the cooldown has passed.
            // Otherwise it keeps going negative and an ad shows on the first call after the
            // cooldown.
            adCounter--;
        } else {
            playMedia(currentIndex);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Android Activity Core Methods
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @OptIn(markerClass = UnstableApi.class)
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Preferences are read before setContentView because the dark theme has to be applied
        // before the layout is inflated.
        super.onCreate(savedInstanceState);
        // prepare variables
        prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);
        darkTheme = prefs.getBoolean("useDarkTheme", false);
        // prepare theme
        if (darkTheme) setTheme(R.style.BlackTheme);
        // prepare view
        setContentView(R.layout.agrjc);
        // setup layout
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Keeps the screen on and requests full screen. Landscape is forced only when the
        // playerSensorLandscape preference is set.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        if (prefs.getBoolean("playerSensorLandscape", false))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // setup handler
        uiHandler = new Handler(Looper.getMainLooper());
        // setup server key
        String mediaServerUrl = prefs.getString("mediaServerUrl", "");
        try {
            URL url = new URL(mediaServerUrl);
            String urlWithoutParams = url.getProtocol() + "://" + url.getHost();
            if (url.getPort() != -1) urlWithoutParams += ":" + url.getPort();
            serverKey = AppUtils.hash(urlWithoutParams + url.getPath());
        } catch (Exception ignored) {
            serverKey = AppUtils.hash(mediaServerUrl);
        }
        // setup ads variables
        adsPeriod = prefs.getInt("adsPeriod", 5);
        adsTimeout = prefs.getInt("adsTimeout", 0);
        bannerUnitId = prefs.getString("adMobPlayerBannerAdUnitId", "");
        bannerEnabled = prefs.getBoolean("adMobPlayerBannerAdStatus", false);
        interstitialUnitId = prefs.getString("adMobInterstitialAdUnitId", "");
        interstitialEnabled = prefs.getBoolean("adMobInterstitialAdStatus", false);
        // load ads
        int orientation = getResources().getConfiguration().orientation;
        if ((orientation == Configuration.ORIENTATION_PORTRAIT) && MainActivity.adsInitialized.get())
            loadAdMobBanner();
        // prepare category
        selectedCategory = MainActivity.currentFilter;
        // prepare media variables
        Intent intent = getIntent();
        // Intent extras describe the entry to play first. These fields are used directly and are
        // not looked up in the list.
        mediaId = intent.getStringExtra("mediaId");
        mediaName = intent.getStringExtra("mediaName");
        mediaUrl = intent.getStringExtra("mediaUrl");
        mimeType = intent.getStringExtra("mediaMimeType");
        playerControl = intent.getStringExtra("playerControl");
        headers = intent.getStringExtra("headers");
        userAgent = intent.getStringExtra("userAgent");
        // prepare info
        progressBar = findViewById(R.id.progressBar);
        statusBar = findViewById(R.id.statusBar);
        infoTitle = findViewById(R.id.infoTitle);
        infoTitle.setText(mediaName);
        //
        View channelDownImageButton = findViewById(R.id.channelDownButton);
        // Each button shares one of two listener classes, told apart by an integer code. Which
        // method each code calls is decided in those listener classes.
        channelDownImageButton.setOnClickListener(new MenuClickListener(this, 5));
        //
        View channelUpImageButton = findViewById(R.id.channelUpButton);
        channelUpImageButton.setOnClickListener(new MenuClickListener(this, 1));
        //
        playPauseButton = findViewById(R.id.controlButton);
        playPauseButton.setOnClickListener(new ControlClickListener(this, 1));
        //
        View controlBarImageButton = findViewById(R.id.menuControlBar);
        controlBarImageButton.setOnClickListener(new MenuClickListener(this, 2));
        //
        favoriteButton = findViewById(R.id.menuFavorite);
        favoriteButton.setOnClickListener(new ControlClickListener(this, 2));
        // Starts as a filled or outlined heart depending on whether the starting entry is already
        // a favorite.
        favoriteButton.setImageResource(MainActivity.favoriteIds.contains(mediaId) ? R.drawable.baseline_favorite_24 : R.drawable.baseline_favorite_border_24);
        //
        View popupImageButton = findViewById(R.id.menuPopup);
        popupImageButton.setOnClickListener(new MenuClickListener(this, 3));
        //
        recordButton = findViewById(R.id.menuRecordMode);
        recordButton.setOnClickListener(new ControlClickListener(this, 3));
        //
        View screenImageButton = findViewById(R.id.menuScreenMode);
        screenImageButton.setOnClickListener(new ControlClickListener(this, 4));
        //
        View sleepImageButton = findViewById(R.id.menuSleepMode);
        sleepImageButton.setOnClickListener(new MenuClickListener(this, 4));
        //
        View volDownImageButton = findViewById(R.id.volDownButton);
        volDownImageButton.setOnClickListener(new ControlClickListener(this, 5));
        //
        View volUpImageButton = findViewById(R.id.volUpButton);
        volUpImageButton.setOnClickListener(new ControlClickListener(this, 6));
        // prepare layout
        controlPanel = findViewById(R.id.controlPanel);
        bottomPanel = findViewById(R.id.functionBottomPanel);
        topPanel = findViewById(R.id.functionTopPanel);
        listPanel = findViewById(R.id.mediaListPanel);
        footerLayout = findViewById(R.id.footerLayout);
        footerLogo = findViewById(R.id.footerMediaLogo);
        footerName = findViewById(R.id.footerMediaName);
        footerDescription = findViewById(R.id.footerMediaDescription);
        //
        String listPosition = prefs.getString("playerListDefaultPosition", "left");
        // The list goes on the right only for "right". Otherwise the control, top and bottom
        // panels are aligned right, leaving the list on the left.
        if ("right".equals(listPosition)) {
            RelativeLayout.LayoutParams paramsListPanel = (RelativeLayout.LayoutParams) listPanel.getLayoutParams();
            paramsListPanel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            listPanel.setLayoutParams(paramsListPanel);
        } else {
            RelativeLayout.LayoutParams paramsControlPanel = (RelativeLayout.LayoutParams) controlPanel.getLayoutParams();
            paramsControlPanel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            controlPanel.setLayoutParams(paramsControlPanel);
            RelativeLayout.LayoutParams paramsFunctionBottomPanel = (RelativeLayout.LayoutParams) bottomPanel.getLayoutParams();
            paramsFunctionBottomPanel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            bottomPanel.setLayoutParams(paramsFunctionBottomPanel);
            RelativeLayout.LayoutParams paramsFunctionTopPanel = (RelativeLayout.LayoutParams) topPanel.getLayoutParams();
            paramsFunctionTopPanel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            topPanel.setLayoutParams(paramsFunctionTopPanel);
        }
        // setup list view
        mediaAdapter = new MediaListAdapter(this, visibleItems, darkTheme);
        // The adapter shares MainActivity's favorites list, and the starting entry is highlighted.
        mediaAdapter.favoriteIds = MainActivity.favoriteIds;
        mediaAdapter.onActionListener = new androidx.activity.result.MultiListener(this, 15);
        mediaAdapter.selectedId = mediaId;
        // setup list
        mediaListView = findViewById(R.id.mediaListView);
        mediaListView.setAdapter(mediaAdapter);
        mediaListView.setEmptyView(findViewById(R.id.mediaListEmpty));
        // Taps and long presses on list items are handled by separate listener classes that
        // receive this activity.
        mediaListView.setOnItemClickListener(new ItemClickListener(this));
        mediaListView.setOnItemLongClickListener(new ItemLongClickListener(this));
        // prepare categories
        ArrayList<MediaCategory> categories = new ArrayList<>();
        // Copies the visible categories, then inserts the favorites pseudo-category "*" at
        // position 1. That insert needs at least one visible category, because adding at index 1
        // to an empty list throws.
        for (int i = 0; i < MainActivity.categoryItems.size(); i++) {
            MediaCategory category = (MediaCategory) MainActivity.categoryItems.get(i);
            if (!MainActivity.invisibleCategories.contains(category.id)) {
                categories.add(category);
            }
        }
        categories.add(1, new MediaCategory("*", getString(R.string.category_Favorites), "favorites"));
        //
        int categoryIndex = -1;
        // Finds the saved category. If none matches, categoryIndex stays -1 and the spinner falls
        // back to 0.
        for (int i = 0; i < categories.size(); i++)
            if (categories.get(i).id.equals(selectedCategory)) {
                categoryIndex = i;
                break;
            }
        //
        Spinner categorySpinner = findViewById(R.id.categorySpinner);
        categorySpinner.setAdapter(new CategoryAdapter(this, categories, darkTheme));
        categorySpinner.setSelection(Math.max(categoryIndex, 0), false);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Changing the category clears the search box's focus and hides the keyboard.
                // After refreshList, currentIndex is taken from the adapter's selected index, so
                // it points into the filtered items; the list scroll is clamped to at least 0.
                if (searchEdit.hasFocus()) {
                    searchEdit.clearFocus();
                    InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imgr != null) imgr.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                }
                selectedCategory = categories.get(position).id;
                refreshList(true);
                currentIndex = mediaAdapter.findSelectedIndex();
                mediaListView.setSelection(Math.max(currentIndex, 0));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        //
        // prepare search
        searchEdit = findViewById(R.id.mediaSearch);
        searchEdit.setOnEditorActionListener(new SearchEditorActionListener(this));
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only edits made while the box has focus schedule the search task, 250 ms after
                // the last keystroke. It uses the shared pendingRunnable, so it also cancels a
                // pending footer-hide task.
                if (searchEdit.hasFocus()) {
                    if (pendingRunnable != null) uiHandler.removeCallbacks(pendingRunnable);
                    // submit task
                    pendingRunnable = new androidx.core.content.res.MainThreadTask(17, PlayerActivity.this, s);
                    uiHandler.postDelayed(pendingRunnable, 250);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // prepare player
        playerView = findViewById(R.id.playerView);
        // The player view takes focus so key events reach this activity. The built-in controller's
        // next and previous buttons are rewired to this activity's own listeners.
        playerView.requestFocus();
        playerView.findViewById(R.id.exo_next).setOnClickListener(new ControlClickListener(this, 0));
        playerView.findViewById(R.id.exo_prev).setOnClickListener(new MenuClickListener(this, 0));
        playerView.setControllerVisibilityListener(new ControllerVisibilityListener(this));
        // Builds the player with a bandwidth meter and a default track selector.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(this);
        playerBuilder.setBandwidthMeter(bandwidthMeter);
        playerBuilder.setTrackSelector(trackSelector);
        player = playerBuilder.build();
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Playback that actually starts resets the error count and reports "ok" once for
                // each new entry.
                pausedByUser = !isPlaying;
                if (isPlaying) {
                    playPauseButton.setImageResource(R.drawable.afoan);
                    errorCount = 0;
                    if (!mediaId.equals(lastPlayedId)) {
                        lastPlayedId = mediaId;
                        ReportUtils.sendReport(PlayerActivity.this, lastPlayedId, "ok", "exoplayer");
                    }
                } else {
                    playPauseButton.setImageResource(R.drawable.afprt);
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                switch (state) {
                    // Buffering shows the title and spinner, and ready hides them.
                    case Player.STATE_BUFFERING:
                        playPauseButton.setImageResource(R.drawable.afprt);
                        infoTitle.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                    case Player.STATE_READY:
                        infoTitle.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        break;
                    case Player.STATE_ENDED:
                        playPauseButton.setImageResource(R.drawable.afprt);
                        // begin checking
                        String fileName = URLUtil.guessFileName(mediaUrl, null, null);
                        if (fileName.endsWith(".bin") || fileName.endsWith(".ts")) {
                            MediaUtils.playMedia(PlayerActivity.this, player, mediaUrl, mimeType, headers, userAgent, "true");
                        }
                        break;
                    case Player.STATE_IDLE:
                    default:
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                // The first two consecutive errors retry the same source. The third reports
                // "fail", shows a long toast and resets the count, so a later error starts a fresh
                // cycle of retries.
                playPauseButton.setImageResource(R.drawable.afprt);
                errorCount++;
                if (errorCount >= 3) {
                    errorCount = 0;
                    ReportUtils.sendReport(PlayerActivity.this, mediaId, "fail", "exoplayer");
                    Toast.makeText(PlayerActivity.this, getString(R.string.player_Error), Toast.LENGTH_LONG).show();
                } else {
                    // retry
                    MediaUtils.playMedia(PlayerActivity.this, player, mediaUrl, mimeType, headers, userAgent, "true");
                }
            }
        });
        // prepare data
        playerView.setControllerShowTimeoutMs(-1);
        playerView.setPlayer(player);
        // prepare record
        recordMediaId = prefs.getString("recordMediaId", "");
        recordMediaUrl = prefs.getString("recordMediaUrl", "");
        if (!recordMediaId.isEmpty() && !recordMediaUrl.isEmpty()) {
            if (AppUtils.isServiceRunning(this, FileDownloadService.class)) {
                recording = true;
                recordButton.setColorFilter(ContextCompat.getColor(PlayerActivity.this, R.color.colorRed), PorterDuff.Mode.SRC_IN);
                FileDownloadService.resultReceiver = new PlayerResultReceiver(new Handler(Looper.getMainLooper()));
            } else if (AppUtils.isServiceRunning(this, HlsRecordService.class)) {
                recording = true;
                recordButton.setColorFilter(ContextCompat.getColor(PlayerActivity.this, R.color.colorRed), PorterDuff.Mode.SRC_IN);
                HlsRecordService.resultReceiver = new PlayerResultReceiver(new Handler(Looper.getMainLooper()));
            } else {
                recording = false;
                recordButton.setColorFilter(ContextCompat.getColor(PlayerActivity.this, R.color.colorBlack), PorterDuff.Mode.SRC_IN);
                recordMediaId = "";
                recordMediaUrl = "";
            }
        } else {
            recording = false;
            recordButton.setColorFilter(ContextCompat.getColor(PlayerActivity.this, R.color.colorBlack), PorterDuff.Mode.SRC_IN);
            recordMediaId = "";
            recordMediaUrl = "";
        }
        // If the starting entry is the one being recorded, its local playlist replaces the live
        // URL before playback starts.
        if (recordMediaId.equals(mediaId) && !recordMediaUrl.isEmpty() && recording) {
            mediaUrl = recordMediaUrl;
            mimeType = null;
            headers = null;
            userAgent = null;
        }
        // begin play
        MediaUtils.playMedia(PlayerActivity.this, player, mediaUrl, mimeType, headers, userAgent, "true");
        // prepare gesture detector
        gestureDetector = new GestureDetector(this, this);
        gestureDetector.setOnDoubleTapListener(this);
        // prepare phone state
        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(phoneStateReceiver, filter);
        // show intro
        if (prefs.getBoolean("playerIntro", true)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("playerIntro", false);
            editor.apply();
            Toast.makeText(PlayerActivity.this, getString(R.string.player_Intro), Toast.LENGTH_LONG).show();
        }
        // refresh data
        refreshList(true);
    }

    @Override
    public final void onDestroy() {
        // Releases the player. Receivers are detached from the record services so they stop
        // calling into this destroyed activity.
        super.onDestroy();
        // destroy player
        player.stop();
        player.release();
        // release services
        if (recording) {
            FileDownloadService.resultReceiver = null;
            HlsRecordService.resultReceiver = null;
            // A recording with both an id and a reported playlist keeps its services running after
            // this screen closes. Otherwise both services are stopped.
            if (!recordMediaId.isEmpty() && !recordMediaUrl.isEmpty()) {
                // leave running
            } else {
                recordMediaId = "";
                recordMediaUrl = "";
                stopService(new Intent(PlayerActivity.this, FileDownloadService.class));
                stopService(new Intent(PlayerActivity.this, HlsRecordService.class));
            }
        }
        // release banner
        if (bannerView != null) {
            // The banner is destroyed and dropped so nothing from this activity stays referenced.
            bannerView.destroy();
            bannerView = null;
        }
        // reset phone state
        if ((phoneState != null) && !phoneState.isEmpty())
            phoneState = "";
        // release phone state
        try {
            // Unregistering can throw if registration did not happen; that exception is ignored.
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Unless background play is allowed, playback is paused and pausedByUser is cleared, so
        // onResume treats this as a system pause and restarts playback.
        inBackground = true;
        if (player.getPlayWhenReady() && !prefs.getBoolean("allowBackgroundPlay", false)) {
            player.setPlayWhenReady(false);
            pausedByUser = false;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Playback restarts only if it was not stopped by the user, as recorded by the isPlaying
        // listener.
        inBackground = false;
        if (!pausedByUser)
            player.setPlayWhenReady(true);
    }

    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        // On rotation the banner is always torn down. It is rebuilt only if the container exists
        // from an earlier load and the new orientation is portrait or the overlay is open.
        super.onConfigurationChanged(newConfig);
        // banner
        if (bannerView != null) {
            adContainer.setVisibility(View.GONE);
            adContainer.removeView(bannerView);
            bannerView.destroy();
            bannerView = null;
        }
        if (bannerEnabled && adContainer != null && MainActivity.adsInitialized.get()) {
            int orientation = newConfig.orientation;
            if ((orientation == Configuration.ORIENTATION_PORTRAIT) || isControlsVisible())
                loadAdMobBanner();
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first cancels a footer preview (restoring the index, clearing digits and the
        // pending task), then closes the overlay. Only when neither is showing does it fall
        // through to the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (footerLayout.getVisibility() == View.VISIBLE) {
                footerLayout.setVisibility(View.GONE);
                // reset
                currentIndex = mediaAdapter.findSelectedIndex();
                numberInput = "";
                if (pendingRunnable != null) uiHandler.removeCallbacks(pendingRunnable);
                Toast.makeText(PlayerActivity.this, getString(R.string.player_media_Cancel), Toast.LENGTH_SHORT).show();
                return true;
            } else if (isControlsVisible()) {
                hideControls();
                return true;
            }
        } else if (((!isControlsVisible() && keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == KeyEvent.KEYCODE_CHANNEL_UP))) {
            channelUpButton(null);
            return true;
        } else if (((!isControlsVisible() && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) || (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN))) {
            channelDownButton(null);
            return true;
        } else if (((!isControlsVisible() && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))) {
            volUpButton(null);
            return true;
        } else if (((!isControlsVisible() && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))) {
            volDownButton(null);
            return true;
        } else if (((!isControlsVisible() && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))) {
            controlButton(null);
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_MEDIA_RECORD || keyCode == KeyEvent.KEYCODE_DVR)) {
            menuRecordMode(null);
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY)) {
            player.setPlayWhenReady(true);
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
            player.setPlayWhenReady(false);
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_MEDIA_STOP)) {
            player.setPlayWhenReady(false);
            player.stop();
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_MEDIA_NEXT)) {
            channelUpButton(null);
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS)) {
            channelDownButton(null);
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_MEDIA_REWIND)) {
            // Rewind and fast-forward jump 10 s and are clamped at the ends. Example: at 4000 ms,
            // rewind seeks to max(-6000, 0) = 0.
            player.seekTo(Math.max(player.getCurrentPosition() - 10000L, 0L));
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) {
            player.seekTo(Math.min(player.getCurrentPosition() + 10000L, player.getDuration()));
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // With the overlay open, Menu offers a favorite toggle and record in a dialog whose
            // choices are handled by GenericClickListener. Otherwise it opens the overlay.
            if (isControlsVisible()) {
                List<String> items = new ArrayList<>();
                items.add(this.getString(MainActivity.favoriteIds.contains(mediaId) ? R.string.player_menu_FavoriteRemove : R.string.player_menu_FavoriteAdd));
                items.add(this.getString(R.string.player_menu_Record));
                //
                CharSequence[] newItems = new CharSequence[items.size()];
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(this.getString(R.string.player_menu_Title));
                builder.setItems(items.toArray(newItems), new GenericClickListener(this, 5));
                builder.show();
            } else {
                showControls();
            }
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_0)) {
            // Digit keys build a channel number through enterChannelNumber.
            enterChannelNumber("0");
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_1)) {
            enterChannelNumber("1");
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_2)) {
            enterChannelNumber("2");
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_3)) {
            enterChannelNumber("3");
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_4)) {
            enterChannelNumber("4");
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_5)) {
            enterChannelNumber("5");
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_6)) {
            enterChannelNumber("6");
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_7)) {
            enterChannelNumber("7");
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_8)) {
            enterChannelNumber("8");
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_9)) {
            enterChannelNumber("9");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onScroll(MotionEvent e1, @NonNull MotionEvent e2, float distanceX, float distanceY) {
        boolean result = false;
        // Swipes are ignored while the overlay is shown and when they start in the top twentieth
        // of the screen.
        if ((e1 != null) && !isControlsVisible()) {
            // define constants
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Each step needs a vertical move of one twentieth of the screen height, measured from
            // touchStartY, which then moves forward. On a 1920 px tall screen that is 96 px per
            // step. The screen is split into thirds: brightness on the left, channel preview in
            // the middle, volume on the right.
            final int MAX_Y_DISTANCE = displayMetrics.heightPixels / 20;
            final int MAX_X_DISTANCE = displayMetrics.widthPixels / 3;
            // get values
            if (e1.getRawY() < MAX_Y_DISTANCE) return false;
            // calculate delta
            float dY = touchStartY - e2.getRawY();
            // end swipe
            if ((Math.abs(distanceY) > Math.abs(distanceX)) && (Math.abs(dY) > MAX_Y_DISTANCE)) {
                // setup
                touchStartY = e2.getRawY();
                // do actions
                if (e1.getRawX() < MAX_X_DISTANCE) {
                    // Brightness moves in steps of 10 and is capped at 100. Going below 0 stores
                    // -10, shown as "Auto"; the window's screenBrightness then becomes -0.1, and a
                    // negative value lets the system brightness apply. Example: 100 after three
                    // down steps becomes 70, so screenBrightness is 0.7.
                    brightness += (dY > 0) ? 10 : -10;
                    if (brightness > 100) {
                        brightness = 100;
                    } else if (brightness < 0) {
                        brightness = -10;
                    }
                    String message = (brightness < 0) ? "Auto" : ("%" + brightness);
                    statusBar.setText(getString(R.string.player_Brightness, message));
                    WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
                    localLayoutParams.screenBrightness = brightness / 100;
                    getWindow().setAttributes(localLayoutParams);
                } else if (e1.getRawX() < MAX_X_DISTANCE * 2) {
                    // The middle third only previews the next or previous channel in the footer
                    // rather than playing it.
                    if (dY > 0) channelUpButton(null);
                    else channelDownButton(null);
                } else {
                    if (dY > 0) volUpButton(null);
                    else volDownButton(null);
                }
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    @OptIn(markerClass = UnstableApi.class)
    @Override
    public final boolean onSingleTapConfirmed(@NonNull MotionEvent e) {
        // A single tap shows PlayerView's built-in controller, but only while this activity's
        // overlay is closed.
        if (!isControlsVisible()) {
            playerView.setUseController(true);
            playerView.showController();
        }
        return true;
    }

    @Override
    public final boolean onDoubleTap(@NonNull MotionEvent e) {
        // A double tap opens or closes the overlay panels.
        if (isControlsVisible()) {
            hideControls();
        } else {
            showControls();
        }
        return true;
    }

    @Override
    public final boolean onDoubleTapEvent(@NonNull MotionEvent e) {
        return true;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        // Each gesture starts by anchoring touchStartY so onScroll measures from the finger-down
        // point.
        touchStartY = e.getRawY();
        return true;
    }

    @Override
    public final boolean onSingleTapUp(@NonNull MotionEvent e) {
        return true;
    }

    @Override
    public final void onShowPress(@NonNull MotionEvent e) {
    }

    @Override
    public final boolean onFling(MotionEvent e1, @NonNull MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null) {
            return false;
        }
        // A horizontal fling of more than 100 px at more than 100 px/s plays the previous entry
        // when going right and the next when going left, immediately and only with the overlay
        // closed. Vertical flings are only logged.
        float dX = e2.getX() - e1.getX();
        float dY = e2.getY() - e1.getY();
        if (Math.abs(dX) > Math.abs(dY)) {
            if (Math.abs(dX) > 100 && Math.abs(velocityX) > 100) {
                if (dX > 0) {
                    // Swiped right
                    if (!isControlsVisible()) playPrevious();
                } else {
                    // Swiped left
                    if (!isControlsVisible()) playNext();
                }
                return true;
            }
        } else {
            if (Math.abs(dY) > 100 && Math.abs(velocityY) > 100) {
                if (dY > 0) {
                    // Swiped bottom
                    Log.i("export", "onSwipeBottom()");
                } else {
                    // Swiped top
                    Log.i("export", "onSwipeTop()");
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onLongPress(@NonNull MotionEvent e) {
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        // Every touch is fed to the gesture detector first. The status line is shown while a
        // finger is down and cleared on release.
        gestureDetector.onTouchEvent(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                statusBar.setVisibility(View.VISIBLE);
                break;
            case MotionEvent.ACTION_UP:
                statusBar.setText("");
                statusBar.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        return super.onTouchEvent(e);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // BroadcastReceiver - Phone State
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public final BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        // A call that is ringing or in progress pauses playback and shows a toast. A repeated
        // broadcast of the same state does nothing, and nothing here resumes playback when the
        // call ends.
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                if (state != null) {
                    // check change
                    if (state.equals(phoneState)) return;
                    // setup state
                    phoneState = state;
                    // pause playback on an incoming or active call
                    if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) || phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        if (player.getPlayWhenReady()) {
                            player.setPlayWhenReady(false);
                            Toast.makeText(context, context.getString(R.string.player_Paused), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    };
}
