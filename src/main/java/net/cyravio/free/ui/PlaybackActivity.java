/*
 * Remote-control screen for media playing on the device held in
 * CastCommunicationService.connectedDevice. onCreate wires the buttons and the seek bar to
 * callback listener classes. While the screen is resumed, a one-second timer posts a ScreenTask to
 * the UI thread; onPause cancels the timer and finishes the activity. The public fields hold media
 * details and playback state that those listener classes read and write, such as playbackState,
 * which the icon listeners set. Each device command is sent only after checking that the device is
 * connected and offers the needed capability.
 */
package net.cyravio.free.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.helper.widget.ScreenTask;
import androidx.core.content.ContextCompat;
import androidx.media3.ui.DialogChoiceListener;

import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.cyravio.free.R;
import net.cyravio.free.mediaservice.BackgroundPlayerService;
import net.cyravio.free.cast.CastCommunicationService;
import net.cyravio.free.cast.FfmpegTranscodeService;
import net.cyravio.free.cast.LocalMediaService;
import net.cyravio.free.cast.ProxyService;
import net.cyravio.free.cast.PlaybackService;

import org.json.JSONArray;
import org.json.JSONObject;

import app.callback.GenericClickListener;
import app.callback.SeekForwardListener;
import app.callback.PlayPauseRewindListener;
import app.callback.PositionResponseListener;
import app.callback.StopResponseListener;

import model.SubtitleEntry;

import app.proxy.CastHelper;
import app.proxy.AppUtils;
import app.proxy.MediaUtils;

public class PlaybackActivity extends AppCompatActivity {

    /**
     * When true, updateTimeDisplay leaves the seek bar untouched and only refreshes the position
     * text.
     */
    public boolean isLive = false;
    /**
     * True from touch start until release on the seek bar.
     */
    public boolean isSeeking = false;
    public boolean isStreamServiceRunning = false;
    /**
     * Starts at -1; the headset menu action only offers the background player when this is above
     * 0.
     */
    public int headsetState = -1;
    /**
     * Playback position in whole seconds. It is multiplied by 1000 before formatting, and it
     * follows the seek bar progress while the user drags.
     */
    public int position = -1;
    /**
     * Starts at 0. PauseIconListener sets 2 together with the pause icon, and PlayIconListener
     * sets 3 together with the play icon.
     */
    public int playbackState = 0;
    public String mediaTitle = null;
    public String mediaUrl = null;
    public String mediaMimeType = null;
    public String mediaUserAgent = null;
    public String mediaHeaders = null;
    public ImageButton liveButton = null;
    public ImageButton playButton = null;
    public ImageView mediaImage = null;
    public SeekBar seekBar = null;
    public TextView displayText = null;
    public TextView durationText = null;
    public TextView positionText = null;
    public SharedPreferences preferences = null;
    /**
     * Non-null only between onResume and onPause.
     */
    public Timer positionTimer = null;

    /**
     * Sends a position request only when the device is connected and offers MediaControl with the
     * Position capability. The reply goes to a PositionResponseListener for this activity; in
     * every other case nothing is sent.
     */
    public static void requestPosition(PlaybackActivity activity) {
        if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
            MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);
            if (mediaControl != null) {
                if (CastCommunicationService.connectedDevice.hasCapability(MediaControl.Position)) {
                    mediaControl.getPosition(new PositionResponseListener(activity));
                }
            }
        }
    }

    /**
     * position is in seconds, so 75 becomes 75000 ms for formatDuration. The progress is capped at
     * the bar's max: a position of 400 on a bar with max 300 sets 300.
     */
    public static void updateTimeDisplay(PlaybackActivity activity) {
        activity.positionText.setText(MediaUtils.formatDuration(activity.position * 1000));
        if (!activity.isLive) {
            activity.seekBar.setProgress(Math.min(activity.position, activity.seekBar.getMax()));
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize Variables
        preferences = getSharedPreferences("DB", MODE_PRIVATE);

        // Initialize Interface
        boolean useDarkTheme = preferences.getBoolean("useDarkTheme", false);
        // The theme has to be applied before setContentView so that the inflated views use it.
        if (useDarkTheme) {
            setTheme(R.style.BlackTheme);
        }

        // Open Activity
        setContentView(R.layout.agpbv);

        // Initialize Toolbar
        final androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        //Check Media Stream Service
        isStreamServiceRunning = AppUtils.isServiceRunning(PlaybackActivity.this, PlaybackService.class);

        // Initialize Buttons
        liveButton = findViewById(R.id.liveImageButton);
        // SeekForwardListener serves this button with 0 and the fast-forward button with 1.
        // PlayPauseRewindListener is shared in the same way between play (0) and rewind (1).
        liveButton.setOnClickListener(new SeekForwardListener(this, 0));

        playButton = findViewById(R.id.playImageButton);
        playButton.setOnClickListener(new PlayPauseRewindListener(this, 0));

        // Initialize Views
        mediaImage = findViewById(R.id.mediaImageView);

        seekBar = findViewById(R.id.mediaSeekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update position and the texts, so setProgress calls from
                // updateTimeDisplay are ignored here. displayText is assigned further down in
                // onCreate; that works because these callbacks only fire on touch, after onCreate
                // has finished.
                if (fromUser) {
                    position = progress;
                    displayText.setText(MediaUtils.formatDuration(progress * 1000));
                    positionText.setText(MediaUtils.formatDuration(position * 1000));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
                // The floating display text is shown only while the finger is on the bar.
                isSeeking = true;
                displayText.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is sent once, on release, with the final progress in seconds, not on
                // every step of the drag.
                isSeeking = false;
                displayText.setVisibility(View.GONE);
                seekTo(seekBar.getProgress());
            }
        });

        displayText = findViewById(R.id.mediaDisplayTextView);
        durationText = findViewById(R.id.mediaDurationTextView);
        positionText = findViewById(R.id.mediaPositionTextView);

        ImageButton fastForwardImageButton = findViewById(R.id.fastForwardImageButton);
        fastForwardImageButton.setOnClickListener(new SeekForwardListener(this, 1));

        ImageButton rewindImageButton = findViewById(R.id.rewindImageButton);
        rewindImageButton.setOnClickListener(new PlayPauseRewindListener(this, 1));

        // Dark Theme
        if (useDarkTheme) {
            // In the dark theme, all four control buttons get the same background drawable.
            liveButton.setBackground(ContextCompat.getDrawable(this, R.drawable.aeosf));
            playButton.setBackground(ContextCompat.getDrawable(this, R.drawable.aeosf));
            fastForwardImageButton.setBackground(ContextCompat.getDrawable(this, R.drawable.aeosf));
            rewindImageButton.setBackground(ContextCompat.getDrawable(this, R.drawable.aeosf));
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.aisqf, menu);

        MenuItem batteryOptimizationsItem = menu.findItem(R.id.action_batteryOptimizations);
        // The battery item is shown only while the app is not exempt from battery optimizations.
        if (!AppUtils.isIgnoringBatteryOptimizations(this)) {
            batteryOptimizationsItem.setVisible(true);
            // Posted: the item's view, which the hint points at, is made only after this returns.
            getWindow().getDecorView().post(() -> MediaUtils.showMessageBar(this, batteryOptimizationsItem.getItemId(), getString(R.string.intro_playbackcontroller_BatteryOptimizations_Title), getString(R.string.intro_playbackcontroller_BatteryOptimizations), null));
        }

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_batteryOptimizations) {
            // Opening the intro screen also closes this one.
            Intent BatteryOptimizationIntent = new Intent(PlaybackActivity.this, BatteryOptimizationIntro.class);
            startActivity(BatteryOptimizationIntent);
            finish();
        } else if (id == R.id.action_stop) {
            // All four services are stopped before the device is contacted, whatever its state.
            stopService(new Intent(this, FfmpegTranscodeService.class));
            stopService(new Intent(this, LocalMediaService.class));
            stopService(new Intent(this, ProxyService.class));
            stopService(new Intent(this, PlaybackService.class));

            // Connected with Stop support: the stop result goes to StopResponseListener. Connected
            // but lacking MediaControl or Stop: goBack sends a Back key instead. Not connected:
            // the screen simply closes.
            if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
                MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);
                if (mediaControl != null) {
                    if (CastCommunicationService.connectedDevice.hasCapability(MediaControl.Stop)) {
                        mediaControl.stop(new StopResponseListener(this));
                    } else {
                        goBack();
                    }
                } else {
                    goBack();
                }
            } else {
                finish();
            }
        } else if (mediaTitle != null && !mediaTitle.isEmpty() && mediaUrl != null && !mediaUrl.isEmpty()) {
            if (id == R.id.action_headset) {
                // Acts as a toggle. A running background player is stopped; otherwise it is
                // offered only when headsetState is above 0, which rules out the initial -1.
                if (AppUtils.isServiceRunning(this, BackgroundPlayerService.class)) {
                    stopService(new Intent(this, BackgroundPlayerService.class));

                    Toast.makeText(PlaybackActivity.this, getString(R.string.controller_headset_Stopped), Toast.LENGTH_SHORT).show();
                } else {
                    if (headsetState > 0) {
                        new AlertDialog.Builder(PlaybackActivity.this).setTitle(getString(R.string.action_Headset)).setMessage(getString(R.string.controller_headset_Message)).setPositiveButton(android.R.string.ok, new GenericClickListener(this, 1)).setNegativeButton(android.R.string.cancel, null).show();
                    } else {
                        Toast.makeText(PlaybackActivity.this, getString(R.string.controller_headset_Error), Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.action_subtitle) {
                if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
                    // Needs a connected device that accepts SRT or WebVTT subtitles. With no
                    // connected device, the tap does nothing.
                    if (CastCommunicationService.connectedDevice.hasCapability(MediaPlayer.Subtitle_SRT) || CastCommunicationService.connectedDevice.hasCapability(MediaPlayer.Subtitle_WebVTT)) {
                        if (MediaUtils.hasStoragePermission(this)) {
                            ArrayList<SubtitleEntry> subtitles = new ArrayList<SubtitleEntry>();

                            // Saved subtitles are a JSON array of objects with subtitleName,
                            // subtitleUrl, headers and userAgent. Entries that are not objects are
                            // skipped. An object missing a key throws, which ends parsing but
                            // keeps the entries already added.
                            String subtitleFiles = preferences.getString("subtitleFiles", "[]");
                            if (!subtitleFiles.isEmpty()) {
                                try {
                                    JSONArray subtitleArray = new JSONArray(subtitleFiles);

                                    int length = subtitleArray.length();
                                    for (int i = 0; i < length; i++) {
                                        JSONObject temporaryObject = subtitleArray.optJSONObject(i);
                                        if (temporaryObject != null) {
                                            String subtitleName = temporaryObject.getString("subtitleName");
                                            String subtitleUrl = temporaryObject.getString("subtitleUrl");
                                            String subtitleHeaders = temporaryObject.getString("headers");
                                            String subtitleUserAgent = temporaryObject.getString("userAgent");
                                            subtitles.add(new SubtitleEntry(subtitleName, subtitleUrl, subtitleHeaders, subtitleUserAgent));
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            }

                            // The rows are the saved names in order, then local, then remove. With
                            // 2 saved entries, rows 0 and 1 are saved subtitles, row 2 is local
                            // and row 3 is remove.
                            List<String> subtitleNames = new ArrayList<String>();
                            for (SubtitleEntry temporarySubtitle : subtitles) {
                                subtitleNames.add(temporarySubtitle.name);
                            }
                            subtitleNames.add(getString(R.string.controller_subtitle_menu_Local));
                            subtitleNames.add(getString(R.string.controller_subtitle_menu_Remove));

                            CharSequence[] subtitleItems = new CharSequence[subtitleNames.size()];

                            AlertDialog.Builder subtitleDialog = new AlertDialog.Builder(this);
                            subtitleDialog.setTitle(getString(R.string.controller_subtitle_Title));
                            subtitleDialog.setItems(subtitleNames.toArray(subtitleItems), new DialogChoiceListener(2, this, subtitles));
                            subtitleDialog.setNegativeButton(android.R.string.cancel, null);
                            subtitleDialog.show();
                        } else {
                            MediaUtils.showPermissionDialog(this);
                        }
                    } else {
                        Toast.makeText(PlaybackActivity.this, getString(R.string.controller_subtitle_DeviceError), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        // Every branch, handled or not, falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Runs at once and then every 1000 ms. The task is posted with runOnUiThread because Timer
        // runs its tasks on its own thread.
        positionTimer = new Timer();
        positionTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                runOnUiThread(new ScreenTask(PlaybackActivity.this, 16));
            }
        }, 0L, 1000L);
    }

    @Override
    public final void onPause() {
        super.onPause();

        // cancel and purge stop further ticks, and the field is cleared so the timer is not
        // reused. Because finish follows, leaving the foreground always closes this screen.
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer.purge();
            positionTimer = null;
        }

        finish();
    }

    /**
     * When the device is connected and supports it, sends a Back key and closes this screen after
     * the reply, on success or error alike. In every other case it closes at once.
     */
    public final void goBack() {
        if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
            KeyControl keyControl = CastCommunicationService.connectedDevice.getCapability(KeyControl.class);
            if (keyControl != null) {
                if (CastCommunicationService.connectedDevice.hasCapability(KeyControl.Back)) {
                    keyControl.back(new ResponseListener<Object>() {
                        @Override
                        public final void onSuccess(final Object object) {
                            PlaybackActivity.this.finish();
                        }

                        @Override
                        public final void onError(final ServiceCommandError error) {
                            PlaybackActivity.this.finish();
                        }
                    });
                } else {
                    finish();
                }
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * position is in seconds, and nothing happens without a connected device. When the stream
     * service is running and the URL contains stream.mpeg, casting restarts with the start
     * position in the URL. Otherwise a supported device seek is sent in milliseconds, so 90
     * becomes 90000.
     */
    public final void seekTo(long position) {
        if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
            if (isStreamServiceRunning && mediaUrl != null && mediaUrl.contains("stream.mpeg")) {
                String modifiedMediaUrl = mediaUrl;
                // A bare URL ending in stream.mpeg gets ?startPosition=90 appended for a position
                // of 90. Any other stream URL has its existing startPosition value rewritten.
                if (mediaUrl.endsWith("stream.mpeg")) {
                    modifiedMediaUrl = mediaUrl + "?startPosition=" + position;
                } else {
                    // The pattern also matches an empty value, so startPosition=30 becomes
                    // startPosition=90, and startPosition= with no number gets 90 as well.
                    modifiedMediaUrl = mediaUrl.replaceAll("startPosition=(\\d*)", "startPosition=" + position);
                }

                // The current subtitle, if there is one, is carried over to the restarted cast.
                SubtitleInfo subtitleInfo = null;
                if (CastCommunicationService.currentMedia != null) {
                    subtitleInfo = CastCommunicationService.currentMedia.getSubtitleInfo();
                }

                CastHelper.startCasting(PlaybackActivity.this, mediaTitle, getString(R.string.app_name), null, modifiedMediaUrl, mediaMimeType, subtitleInfo, null);
            } else {
                MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);
                if (mediaControl != null) {
                    if (CastCommunicationService.connectedDevice.hasCapability(MediaControl.Seek)) {
                        mediaControl.seek(position * 1000L, null);
                    }
                }
            }
        }
    }
}
