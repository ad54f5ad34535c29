/*
 * Remote control screen for media playing on the cast device held in the static
 * CastCommunicationService.connectedDevice. onCreate wires the transport buttons and the seek bar
 * to listener objects that receive this activity. onResume subscribes to the device's media info
 * and play state and starts two timers that post status and position refreshes to the UI thread;
 * onPause undoes both and finishes. Most state lives in public fields so those helper classes can
 * read and write it. The static updaters keep mediaName, thumbUrl and mediaUrl current, and the
 * menu actions read those fields or fall back to saved preferences.
 */
package net.cyravio.free.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.connectsdk.core.ImageInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import helpers.app.common.ui.window.util.AppUtils;

import app.iptv.core.listeners.CoverImageLoadingListener;
import app.iptv.core.listeners.DelayedStartRunnable;
import app.iptv.core.listeners.ForwardButtonClickListener;
import app.iptv.core.listeners.HeadsetDialogCancelListener;
import app.iptv.core.listeners.HeadsetDialogOkListener;
import app.iptv.core.listeners.LiveButtonClickListener;
import app.iptv.core.listeners.PlayButtonClickListener;
import app.iptv.core.listeners.PositionUpdateRunnable;
import app.iptv.core.listeners.ReplayButtonClickListener;
import app.iptv.core.listeners.StatusUpdateRunnable;
import app.iptv.core.listeners.StopResponseListener;
import app.iptv.core.listeners.SubtitleDialogCancelListener;
import app.iptv.core.listeners.SubtitleItemClickListener;
import app.iptv.core.model.SubtitleInfo;
import app.iptv.core.util.MediaPlaybackStarter;
import app.iptv.core.util.PlayerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.cyravio.free.R;
import net.cyravio.free.playertype.BackgroundPlayer;
import net.cyravio.free.service.CastCommunicationService;
import net.cyravio.free.service.FFmpegTranscodeService;
import net.cyravio.free.service.LocalMediaService;
import net.cyravio.free.service.ProxyService;
import net.cyravio.free.service.TranscodeService;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaybackController extends AppCompatActivity {

    //region Fields
    public static final int initialState = 0;

    /**
     * These one-element arrays let code holding the activity change the stored int even though the
     * field is final. pendingSeekHolder starts at -1 and counterHolder at 0.
     */
    public final int[] pendingSeekHolder = {-1};
    public final int[] counterHolder = {0};

    public Timer statusTimer;
    public Timer positionTimer;

    public ServiceSubscription playStateSubscription;
    public ServiceSubscription mediaInfoSubscription;

    // Cast
    public boolean castFlagC = false;
    public boolean castFlagD = false;
    public boolean castFlagE = false;
    public boolean castFlagF = false;
    public boolean castFlagG = false;

    /**
     * Gates the headset action: its dialog opens only while this is above zero.
     */
    public int subtitleCount = 0;

    // UI
    public ImageView mediaCover;
    public TextView displayView;
    public TextView durationView;
    public TextView positionView;
    public ImageButton liveButton;
    public ImageButton playButton;
    public SeekBar positionBar;

    // Position
    public boolean isSeeking = false;
    public int seekProgress = 0;

    // Transcode
    public boolean isTranscoding = false;

    // Update
    public int lastPlayState = -1;
    /**
     * lastCoverUrl stops each media info event from reloading the same cover. The three media
     * fields stay empty until the device reports media info; the menu actions then fall back to
     * preferences.
     */
    public String lastCoverUrl = "";
    public String mediaName = "";
    public String mediaUrl = "";
    public String thumbUrl = "";

    // Preferences
    public SharedPreferences prefs;

    // Menu
    public MenuItem batteryOptimizationsItem = null;
    //endregion

    //region Override
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences
        prefs = PlaybackController.this.getSharedPreferences("DB", Context.MODE_PRIVATE);
        // The theme is applied before setContentView so the inflated views pick it up.
        if (prefs.getBoolean("UseDarkTheme", false))
            PlaybackController.this.setTheme(R.style.BlackTheme);

        setContentView(R.layout.activity_playbackcontroller);

        AppUtils.applyWindowStyle(true, getWindow());

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ImageButton forwardButton = findViewById(R.id.forwardButton);
        forwardButton.setOnClickListener(new ForwardButtonClickListener(PlaybackController.this));

        liveButton = findViewById(R.id.liveButton);
        liveButton.setOnClickListener(new LiveButtonClickListener(PlaybackController.this));

        playButton = findViewById(R.id.playButton);
        playButton.setOnClickListener(new PlayButtonClickListener(PlaybackController.this));

        ImageButton replayButton = findViewById(R.id.replayButton);
        replayButton.setOnClickListener(new ReplayButtonClickListener(PlaybackController.this));

        // The same preference is read again to swap the four button backgrounds for dark-theme
        // circles.
        if (prefs.getBoolean("UseDarkTheme", false)) {
            forwardButton.setBackground(ContextCompat.getDrawable(PlaybackController.this, R.drawable.background_circle_dark));
            liveButton.setBackground(ContextCompat.getDrawable(PlaybackController.this, R.drawable.background_circle_dark));
            playButton.setBackground(ContextCompat.getDrawable(PlaybackController.this, R.drawable.background_circle_dark));
            replayButton.setBackground(ContextCompat.getDrawable(PlaybackController.this, R.drawable.background_circle_dark));
        }

        mediaCover = findViewById(R.id.mediaCover);
        positionBar = findViewById(R.id.positionBar);
        // This listener is attached before displayView and positionView are assigned, but it only
        // touches them while isSeeking, which only a touch sets. For example, progress 75 is
        // formatted as 75 * 1000 = 75000 for both labels.
        positionBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    seekProgress = progress;
                    if (isSeeking) {
                        displayView.setText(PlayerUtils.formatTime(seekProgress * 1000));
                        positionView.setText(PlayerUtils.formatTime(seekProgress * 1000));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    isSeeking = true;
                    displayView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    isSeeking = false;
                    // The seek is sent once on release, not on each progress step during the drag.
                    seekTo(seekProgress);
                    displayView.setVisibility(View.GONE);
                }
            });
        displayView = findViewById(R.id.mediaDisplay);
        durationView = findViewById(R.id.mediaDuration);
        positionView = findViewById(R.id.mediaPosition);

        // Image loader config: one loading thread and a LIFO task order, so the most recently
        // requested cover loads first. The loader is set up once here, before any cover is
        // requested.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(PlaybackController.this);
        config.threadPoolSize(1);
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        ImageLoaderConfiguration conf = config.build();

        ImageLoader.getInstance().init(conf);

        if (AppUtils.isServiceRunning(PlaybackController.this, TranscodeService.class))
            isTranscoding = true;

        // DelayedStartRunnable runs on the main looper 500 ms after onCreate.
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedStartRunnable(PlaybackController.this), 500);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        //Display the Menu
        getMenuInflater().inflate(R.menu.playbackcontroller_menu, menu);

        // The first menu item is shown only when the connected device lists a service named
        // "Chromecast". Indexes 0 and 2 depend on the item order in the menu resource.
        if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.getConnectedServiceNames().contains("Chromecast"))
            menu.getItem(0).setVisible(true);

        batteryOptimizationsItem = menu.getItem(2);

        // The battery optimizations entry appears only while the app is not exempt from battery
        // optimizations.
        if (!AppUtils.isBatteryOptimizationIgnored(this))
            batteryOptimizationsItem.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // friendlyName stays "Unknown" with no device or no name. It forms the per-device user
        // agent preference key below.
        String friendlyName = "Unknown";
        if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.getFriendlyName() != null)
            friendlyName = CastCommunicationService.connectedDevice.getFriendlyName();

        // These locals shadow the fields: a non-empty field wins, otherwise the value saved under
        // the CastPlayer_ keys is used. The menu cases below test these locals, not the fields.
        String mediaName = !PlaybackController.this.mediaName.equals("") ? PlaybackController.this.mediaName : prefs.getString("CastPlayer_MediaName", "");
        String thumbUrl = !PlaybackController.this.thumbUrl.equals("") ? PlaybackController.this.thumbUrl : prefs.getString("CastPlayer_ThumbUrl", "");
        String mediaUrl = !PlaybackController.this.mediaUrl.equals("") ? PlaybackController.this.mediaUrl : prefs.getString("CastPlayer_MediaUrl", "");
        String mediaType = prefs.getString("CastPlayer_MediaType", "");
        String mediaUserAgent = prefs.getString("CastUserAgent-" + AppUtils.toPreferenceKey(friendlyName), "");
        String subtitleFiles = prefs.getString("CastPlayer_SubtitleFiles", "[]");

        // Cookies stored for the media URL are wrapped as a JSON object with one "Cookie" key.
        // headersString stays empty when CookieManager has none.
        String headersString = "";
        String cookies = CookieManager.getInstance().getCookie(mediaUrl);
        if (cookies != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("Cookie", cookies);
                headersString = obj.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Each array element must have SubtitleName, SubtitleUrl, Headers and UserAgent. A bad
        // element stops the loop, keeping the entries already added, and the "[]" default yields
        // an empty list. This parsing runs for every menu selection.
        ArrayList<SubtitleInfo> subtitles = new ArrayList<>();
        try {
            JSONArray subtitleFilesArray = new JSONArray(subtitleFiles);
            for (int i = 0; i < subtitleFilesArray.length(); i++) {
                JSONObject obj = subtitleFilesArray.getJSONObject(i);

                SubtitleInfo subtitle = new SubtitleInfo(obj.getString("SubtitleName"), obj.getString("SubtitleUrl"), obj.getString("Headers"), obj.getString("UserAgent"));
                subtitles.add(subtitle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                PlaybackController.this.onBackPressed();
                return super.onOptionsItemSelected(item);
            case R.id.action_batteryOptimizations:
                // Opens the battery optimization screen and closes this controller.
                startActivity(new Intent(PlaybackController.this, BatteryOptimization.class));
                PlaybackController.this.finish();
                return super.onOptionsItemSelected(item);
            case R.id.action_stop:
                // Cancel Status Timer
                if (statusTimer != null) {
                    statusTimer.cancel();
                    statusTimer = null;
                }

                // Cancel Position Timer
                if (positionTimer != null) {
                    positionTimer.cancel();
                    positionTimer = null;
                }

                // Stop Transcode Service
                stopService(new Intent(this, TranscodeService.class));

                // Stop Proxy Service
                stopService(new Intent(this, ProxyService.class));

                // Stop LocalMediaService
                stopService(new Intent(this, LocalMediaService.class));

                // Stop Transcode Service
                PlaybackController.this.stopService(new Intent(PlaybackController.this, FFmpegTranscodeService.class));

                // With a connected device, StopResponseListener handles the stop reply. A device
                // without MediaControl goes through goBack instead. With no connected device, the
                // screen just finishes.
                if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
                    MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);
                    if (mediaControl != null)
                        mediaControl.stop(new StopResponseListener(PlaybackController.this));
                    else
                        PlaybackController.this.goBack();
                } else {
                    PlaybackController.this.finish();
                }
                return super.onOptionsItemSelected(item);
            case R.id.action_headset:
                // Headset playback needs both a media name and a media URL.
                if (mediaName == null || mediaName.equals("") || mediaUrl == null || mediaUrl.equals("")) {
                    Toast.makeText(PlaybackController.this, getString(R.string.controller_headset_DeviceError), Toast.LENGTH_LONG).show();
                    return super.onOptionsItemSelected(item);
                }

                // The headset action toggles: if BackgroundPlayer is already running, it is
                // stopped and nothing else happens.
                if (AppUtils.isServiceRunning(PlaybackController.this, BackgroundPlayer.class)) {
                    PlaybackController.this.stopService(new Intent(PlaybackController.this, BackgroundPlayer.class));
                    Toast.makeText(PlaybackController.this, getString(R.string.controller_headset_Stopped), Toast.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                }

                // The OK listener receives the media URL, name, saved media type, cookie header
                // JSON and per-device user agent.
                if (subtitleCount > 0) {
                    new AlertDialog.Builder(PlaybackController.this)
                        .setTitle(getString(R.string.action_Headset))
                        .setMessage(getString(R.string.controller_headset_Message))
                        .setPositiveButton(android.R.string.ok, new HeadsetDialogOkListener(PlaybackController.this, mediaUrl, mediaName, mediaType, headersString, mediaUserAgent))
                        .setNegativeButton(android.R.string.cancel, HeadsetDialogCancelListener.INSTANCE)
                        .show();
                } else {
                    Toast.makeText(PlaybackController.this, getString(R.string.controller_headset_Error), Toast.LENGTH_LONG).show();
                }
                return super.onOptionsItemSelected(item);
            case R.id.action_subtitle:
                // With no connected device, the subtitle action does nothing and shows no message.
                if (CastCommunicationService.connectedDevice == null || !CastCommunicationService.connectedDevice.isConnected())
                    return super.onOptionsItemSelected(item);

                boolean hasSRTCapability = CastCommunicationService.connectedDevice.hasCapability("MediaPlayer.Subtitle.SRT");
                boolean hasVTTCapability = CastCommunicationService.connectedDevice.hasCapability("MediaPlayer.Subtitle.WebVTT");

                // The device must support SRT or WebVTT, and the name, thumbnail and media URL
                // must all be non-empty.
                if ((!hasSRTCapability && !hasVTTCapability) || mediaName == null || mediaName.equals("") || thumbUrl == null || thumbUrl.equals("") || mediaUrl == null || mediaUrl.equals("")) {
                    Toast.makeText(PlaybackController.this, getString(R.string.controller_subtitle_DeviceError), Toast.LENGTH_LONG).show();
                    return super.onOptionsItemSelected(item);
                }

                // After asking for storage permission the action returns, so the user has to pick
                // the subtitle item again once it is granted.
                if (!PlayerUtils.hasStoragePermission(PlaybackController.this)) {
                    PlayerUtils.requestStoragePermission(PlaybackController.this);
                    return super.onOptionsItemSelected(item);
                }

                // The dialog lists the subtitle names in JSON order, then two fixed entries. For
                // example, with 2 subtitles, positions 0–1 are subtitles, 2 is the local entry and
                // 3 is the remove entry.
                ArrayList<String> subtitleTitle = new ArrayList<>();
                for (SubtitleInfo subtitle : subtitles)
                    subtitleTitle.add(subtitle.name);
                subtitleTitle.add(getString(R.string.controller_subtitle_menu_Local));
                subtitleTitle.add(getString(R.string.controller_subtitle_menu_Remove));

                CharSequence[] items = subtitleTitle.toArray(new CharSequence[subtitleTitle.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(PlaybackController.this);
                builder.setTitle(getString(R.string.controller_subtitle_Title));
                builder.setItems(items, new SubtitleItemClickListener(PlaybackController.this, subtitles, mediaName, thumbUrl, mediaUrl, headersString, mediaUserAgent));
                builder.setNegativeButton(android.R.string.cancel, SubtitleDialogCancelListener.INSTANCE);
                builder.show();
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling the subscriptions and timers before finishing keeps callbacks from updating a
        // screen that is closing. Because finish is called here, the controller ends whenever it
        // leaves the foreground.
        if (mediaInfoSubscription != null)
            mediaInfoSubscription.unsubscribe();

        if (playStateSubscription != null)
            playStateSubscription.unsubscribe();

        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }

        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }

        PlaybackController.this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys go to the cast device only below Lollipop. From Lollipop on, every key falls
        // through to super.onKeyDown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) { // Increase volume
                // The key is consumed even with no device, so the phone's own volume does not
                // change either.
                if (CastCommunicationService.connectedDevice == null || !CastCommunicationService.connectedDevice.isConnected())
                    return true;

                // Both capabilities are needed because the new level is computed from the level
                // read back.
                boolean canGetVolume = CastCommunicationService.connectedDevice.hasCapability("VolumeControl.Get");
                boolean canSetVolume = CastCommunicationService.connectedDevice.hasCapability("VolumeControl.Set");

                final VolumeControl volumeControl = CastCommunicationService.connectedDevice.getCapability(VolumeControl.class);
                if (volumeControl != null && canGetVolume && canSetVolume) {
                    volumeControl.getVolume(
                        new VolumeControl.VolumeListener() {
                            @Override
                            public void onSuccess(Float object) {
                                float currentVolume = object;
                                // The step is 0.04 on a 0–1 scale, capped at 1. For example, 0.98
                                // + 0.04 = 1.02 becomes 1.0. Read errors are ignored and setVolume
                                // gets no listener.
                                float newVolume = currentVolume + 0.04f;

                                if (newVolume >= 1)
                                    newVolume = 1.0f;

                                volumeControl.setVolume(newVolume, null);
                            }

                            @Override
                            public void onError(ServiceCommandError error) {

                            }
                        }
                    );
                }

                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { // Decrease volume
                if (CastCommunicationService.connectedDevice == null || !CastCommunicationService.connectedDevice.isConnected())
                    return true;

                boolean canGetVolume = CastCommunicationService.connectedDevice.hasCapability("VolumeControl.Get");
                boolean canSetVolume = CastCommunicationService.connectedDevice.hasCapability("VolumeControl.Set");

                final VolumeControl volumeControl = CastCommunicationService.connectedDevice.getCapability(VolumeControl.class);
                if (volumeControl != null && canGetVolume && canSetVolume) {
                    volumeControl.getVolume(
                        new VolumeControl.VolumeListener() {
                            @Override
                            public void onSuccess(Float object) {
                                float currentVolume = object;
                                // The floor is 0. For example, 0.02 - 0.04 = -0.02 becomes 0.
                                float newVolume = currentVolume - 0.04f;
                                if (newVolume <= 0)
                                    newVolume = 0f;

                                volumeControl.setVolume(newVolume, null);
                            }

                            @Override
                            public void onError(ServiceCommandError error) {

                            }
                        }
                    );
                }

                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean hasMediaInfoCapability = false;
        boolean hasMediaControlCapability = false;

        // Subscriptions are made only for a connected device advertising the matching capability
        // strings. Without them the timers still start, but no media info or play state arrives.
        if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
            hasMediaInfoCapability = CastCommunicationService.connectedDevice.hasCapability("MediaPlayer.MediaInfo.Subscribe");
            hasMediaControlCapability = CastCommunicationService.connectedDevice.hasCapability("MediaControl.PlayState.Subscribe");

            MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);
            MediaPlayer mediaPlayer = CastCommunicationService.connectedDevice.getCapability(MediaPlayer.class);

            if (mediaPlayer != null && hasMediaInfoCapability) {
                mediaInfoSubscription = mediaPlayer.subscribeMediaInfo(
                    new MediaPlayer.MediaInfoListener() {
                        @Override
                        public void onSuccess(MediaInfo object) {
                            PlaybackController.updateMediaInfo(PlaybackController.this, object);
                        }

                        @Override
                        public void onError(ServiceCommandError error) {

                        }
                    }
                );
            }

            if (mediaControl != null && hasMediaControlCapability) {
                playStateSubscription = mediaControl.subscribePlayState(
                    new MediaControl.PlayStateListener() {
                        @Override
                        public void onSuccess(MediaControl.PlayStateStatus object) {
                            PlaybackController.updatePlayState(PlaybackController.this, object);
                        }

                        @Override
                        public void onError(ServiceCommandError error) {

                        }
                    }
                );
            }
        }

        // Setup the status timer
        statusTimer = new Timer();
        statusTimer.scheduleAtFixedRate(
            new TimerTask() {
                @Override
                public void run() {
                    PlaybackController.this.runOnUiThread(new StatusUpdateRunnable(PlaybackController.this));
                }
            }, 0, 5000
        );

        // Setup the position timer
        positionTimer = new Timer();
        positionTimer.scheduleAtFixedRate(
            new TimerTask() {
                @Override
                public void run() {
                    PlaybackController.this.runOnUiThread(new PositionUpdateRunnable(PlaybackController.this));
                }
            }, 0, 1000
        );
    }
    //endregion

    //region Methods
    public final void goBack() {
        // With no connected device, the screen closes at once.
        if (CastCommunicationService.connectedDevice == null || !CastCommunicationService.connectedDevice.isConnected()) {
            PlaybackController.this.finish();
            return;
        }

        final boolean canGoBack = CastCommunicationService.connectedDevice.hasCapability("KeyControl.Back");
        KeyControl keyControl = CastCommunicationService.connectedDevice.getCapability(KeyControl.class);

        // The device's Back key is sent only with KeyControl present and the capability
        // advertised. The screen finishes on both success and error, so a rejected key still
        // closes it.
        if (keyControl != null && canGoBack) {
            keyControl.back(
                new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object objectResponse) {
                        PlaybackController.this.finish();
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        PlaybackController.this.finish();
                    }
                }
            );
        } else {
            PlaybackController.this.finish();
        }
    }

    /**
     * position is in seconds. Without a connected device, the call does nothing.
     */
    public final void seekTo(long position) {
        if (CastCommunicationService.connectedDevice == null || !CastCommunicationService.connectedDevice.isConnected())
            return;

        // While transcoding, the new position is stored in TranscodeService.position and playback
        // is restarted from a URL carrying that position.
        if (isTranscoding) {
            TranscodeService.position = position;
            String url;

            // For example, position 90 turns ".../stream.mpeg" into
            // ".../stream.mpeg?startPosition=90". Any other URL has its existing startPosition
            // value replaced, so "startPosition=30" becomes "startPosition=90"; a URL without that
            // parameter is sent unchanged.
            if (mediaUrl.endsWith("stream.mpeg"))
                url = mediaUrl + "?startPosition=" + position;
            else
                url = mediaUrl.replaceAll("startPosition=(\\d*)", "startPosition=" + position);

            MediaPlaybackStarter.startPlayback(PlaybackController.this, mediaName, getString(R.string.app_name), thumbUrl, url, null, null, null, null, false, 1);
        } else {
            // The device seek takes milliseconds, so 90 s is sent as 90000. No listener is passed,
            // so failures are not reported.
            MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);
            if (mediaControl != null)
                mediaControl.seek(position * 1000, null);
        }
    }

    public static void updateMediaInfo(PlaybackController controller, MediaInfo mediaInfo) {
        // Only a non-null title replaces mediaName and the activity title; otherwise the previous
        // values stay.
        String title = mediaInfo.getTitle();
        if (title != null) {
            controller.mediaName = title;
            controller.setTitle(title);
        }

        List<ImageInfo> images = mediaInfo.getImages();
        if (images != null && images.size() > 0) {
            // Spaces in the app name inside the image URL are encoded before validation. For an
            // app name "A B", the URL text "A B" becomes "A%20B". Only the first image is used.
            String findValue = controller.getString(R.string.app_name);
            String targetValue = findValue.replace(" ", "%20");

            String imageUrl = images.get(0).getUrl();
            if (imageUrl != null) {
                imageUrl = imageUrl.replace(findValue, targetValue);
                // A URL failing either check leaves the previous thumbUrl in place.
                if (URLUtil.isValidUrl(imageUrl) && Patterns.WEB_URL.matcher(imageUrl).matches())
                    controller.thumbUrl = imageUrl;
            }

            // The default cover is used only when no earlier thumbnail was accepted.
            if (controller.thumbUrl.equals(""))
                controller.thumbUrl = controller.getString(R.string.app_cover_video);
        }

        // A load starts only when thumbUrl differs from the last requested cover.
        // CoverImageLoadingListener receives the loaded image.
        if (!controller.thumbUrl.equals("") && !controller.lastCoverUrl.equals(controller.thumbUrl)) {
            controller.lastCoverUrl = controller.thumbUrl;
            ImageLoader.getInstance().loadImage(controller.lastCoverUrl, new CoverImageLoadingListener(controller));
        }

        String url = mediaInfo.getUrl();
        // A null URL from the device keeps the previous mediaUrl.
        if (url != null) {
            controller.mediaUrl = url;
        }
    }

    public static void updatePlayState(PlaybackController controller, MediaControl.PlayStateStatus playState) {
        // Repeated events with the same state return early, so the icon changes only when the
        // ordinal changes.
        if (controller.lastPlayState == playState.ordinal())
            return;

        controller.lastPlayState = playState.ordinal();
        // Ordinal 2 shows the pause icon and ordinals 0, 1, 3, 4 and 5 show the play icon. Any
        // other ordinal is recorded but leaves the icon as it was.
        switch (controller.lastPlayState) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
                controller.playButton.setImageResource(R.drawable.baseline_play_circle_outline_white_48);
                break;
            case 2:
                controller.playButton.setImageResource(R.drawable.baseline_pause_circle_outline_white_48);
                break;
        }
    }
    //endregion
}
