package net.cyravio.free.mediaservice;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.core.app.NotificationCompat;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.PlayerView;

import com.github.appintro.ControlButtonListener;
import com.google.firebase.heartbeatinfo.NewerApis;

import net.cyravio.free.R;

import app.proxy.MediaUtils;

/**
 * Floating overlay player run as a foreground service. Each start command replaces the player and
 * the overlay window with new ones and registers both receivers. The service stops itself when
 * playback fails or non-stream media ends.
 */
public class PopupPlayerService extends Service {

    public final StopReceiver stopReceiver = new StopReceiver();
    public String mediaUrl = null;
    public String mediaMimeType = null;
    public String headers = null;
    public String userAgent = null;
    public String callState = null;
    public ExoPlayer player = null;
    public final PhoneStateReceiver phoneStateReceiver = new PhoneStateReceiver();
    public ImageButton closeButton = null;
    public ImageButton dragButton = null;
    public View popupView = null;
    public WindowManager windowManager = null;
    public WindowManager.LayoutParams layoutParams = null;
    public ProgressBar progressBar = null;

    /**
     * Handles the Stop action from the popup notification by stopping PopupPlayerService.
     */
    public static final class StopReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            context.stopService(new Intent(context, PopupPlayerService.class));
        }
    }

    /** Pauses playback when a call comes in or is answered. */
    public final class PhoneStateReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            BaseBundle extras = intent.getExtras();
            if (extras != null) {
                String state = extras.getString("state");
                // Only a change of state is acted on, since the broadcast can repeat a state. An
                // IDLE broadcast just resets callState, so playback is not resumed automatically.
                if (state != null && !state.equals(callState)) {
                    callState = state;
                    if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) || state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        // The pause and the toast happen only when playback was active, so a
                        // stream the user already paused gets no toast.
                        if (player.getPlayWhenReady()) {
                            player.setPlayWhenReady(false);
                            Toast.makeText(context, context.getString(R.string.player_Paused), 1).show();
                        }
                    }
                }
            }
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The player and overlay are cleared to null so a repeated teardown does not release or
        // remove them twice.
        Player player2 = this.player;
        if (player2 != null) {
            player2.stop();
            this.player.release();
            this.player = null;
        }
        WindowManager windowManager2 = this.windowManager;
        if (!(windowManager2 == null || this.popupView == null)) {
            windowManager2.removeView(this.popupView);
            this.windowManager = null;
            this.popupView = null;
        }
        // Both receivers are registered only in onStartCommand. If the service is destroyed
        // without having started, these calls throw IllegalArgumentException.
        unregisterReceiver(this.stopReceiver);
        unregisterReceiver(this.phoneStateReceiver);
        stopForeground(true);
    }

    @Override
    @OptIn(markerClass = {UnstableApi.class})
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String mediaName = intent.getStringExtra("mediaName");
        this.mediaUrl = intent.getStringExtra("mediaUrl");
        this.mediaMimeType = intent.getStringExtra("mediaMimeType");
        this.headers = intent.getStringExtra("headers");
        this.userAgent = intent.getStringExtra("userAgent");
        // The same action string is registered for stopReceiver below, so tapping the
        // notification's Stop action stops this service. The flags value combines
        // FLAG_UPDATE_CURRENT with FLAG_IMMUTABLE, which Android 12 and later require on every
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".receiver.popupPlayer"), 201326592);
        NotificationCompat.Builder addAction = new NotificationCompat.Builder(this, "popupPlayer").setTicker(getString(R.string.standoutplayer_Ticker)).setContentTitle(mediaName).setContentText(getString(R.string.standoutplayer_ContentText)).setSmallIcon(R.drawable.baseline_open_in_new_24).addAction(R.drawable.baseline_open_in_new_24, getString(R.string.standoutplayer_Stop), contentIntent);
        long currentTimeMillis = System.currentTimeMillis();
        addAction.setWhen(currentTimeMillis).setVisibility(1);
        // Notification channels exist only from API 26. The channel must be created before
        // startForeground, or the notification cannot be posted on those versions.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService("notification")).createNotificationChannel(NewerApis.popupPlayerChannel());
        }
        Notification build = addAction.build();
        // FLAG_NO_CLEAR
        build.flags = 32 | build.flags;
        // Foreground start must come before the receivers and the overlay are set up. The id 2
        // stays fixed, so each new start replaces the same notification.
        startForeground(2, build);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getPackageName() + ".receiver.popupPlayer");
        StopReceiver stopReceiver2 = this.stopReceiver;
        // From API 33, dynamically registered receivers must declare their export behaviour, so
        // registration goes through a helper.
        if (Build.VERSION.SDK_INT >= 33) {
            NewerApis.registerReceiver(this, stopReceiver2, intentFilter);
        } else {
            registerReceiver(stopReceiver2, intentFilter);
        }
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("android.intent.action.PHONE_STATE");
        if (Build.VERSION.SDK_INT >= 33) {
            NewerApis.registerReceiver(this, this.phoneStateReceiver, intentFilter2);
        } else {
            registerReceiver(this.phoneStateReceiver, intentFilter2);
        }
        DefaultBandwidthMeter build2 = new DefaultBandwidthMeter.Builder(this).build();
        DefaultTrackSelector defaultTrackSelector = new DefaultTrackSelector(this);
        ExoPlayer.Builder builder = new ExoPlayer.Builder(this);
        builder.setBandwidthMeter(build2);
        builder.setTrackSelector(defaultTrackSelector);
        // A new start replaces the popup: the player and overlay of the last start are released
        // first.
        if (this.player != null) {
            this.player.release();
            this.windowManager.removeView(this.popupView);
        }
        ExoPlayer build3 = builder.build();
        this.player = build3;
        build3.addListener(new Player.Listener() {
            @Override
            public final void onPlaybackStateChanged(int i2) {
                // States are 2 = BUFFERING, 3 = READY and 4 = ENDED. IDLE leaves the spinner as it
                // is.
                if (i2 == 2) {
                    PopupPlayerService.this.progressBar.setVisibility(View.VISIBLE);
                } else if (i2 == 3) {
                    PopupPlayerService.this.progressBar.setVisibility(View.GONE);
                } else if (i2 == 4) {
                    // Raw stream files are restarted when they end; anything else closes the popup
                    String filename = URLUtil.guessFileName(PopupPlayerService.this.mediaUrl, null, null);
                    // guessFileName keeps only the last path segment, so a query string does not
                    // stop the extension match. Restarting reloads a live stream that reported its
                    // end.
                    if (filename.endsWith(".bin") || filename.endsWith(".ts")) {
                        MediaUtils.playMedia(PopupPlayerService.this, PopupPlayerService.this.player, PopupPlayerService.this.mediaUrl, PopupPlayerService.this.mediaMimeType, PopupPlayerService.this.headers, PopupPlayerService.this.userAgent, "true");
                    } else {
                        PopupPlayerService popupPlayerService = PopupPlayerService.this;
                        popupPlayerService.stopService(new Intent(popupPlayerService, PopupPlayerService.class));
                    }
                }
            }

            // Any playback error closes the popup. Because stopService triggers onDestroy, the
            // player is released in that one place.
            @Override
            public final void onPlayerError(@NonNull PlaybackException error) {
                PopupPlayerService popupPlayerService = PopupPlayerService.this;
                popupPlayerService.stopService(new Intent(popupPlayerService, PopupPlayerService.class));
            }
        });
        // The view is inflated with a null parent because the WindowManager attaches it, not a
        // view hierarchy.
        this.popupView = ((LayoutInflater) getSystemService("layout_inflater")).inflate(R.layout.aievj, null);
        int i2 = Build.VERSION.SDK_INT;
        // API 26 and later accept only TYPE_APPLICATION_OVERLAY (2038) for overlay windows. Older
        // versions use TYPE_PHONE (2002). Flag 8 is FLAG_NOT_FOCUSABLE, which lets touches outside
        // the popup reach other apps. Format -3 is TRANSLUCENT.
        if (i2 >= 26) {
            this.layoutParams = new WindowManager.LayoutParams(-2, -2, 2038, 8, -3);
        } else {
            this.layoutParams = new WindowManager.LayoutParams(-2, -2, 2002, 8, -3);
        }
        // TOP|START gravity makes x and y offsets from the top-left corner, which the drag handler
        // relies on.
        this.layoutParams.gravity = 8388659;
        WindowManager.LayoutParams layoutParams2 = this.layoutParams;
        layoutParams2.x = 5;
        layoutParams2.y = 5;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int i3 = displayMetrics.widthPixels;
        int i4 = displayMetrics.heightPixels;
        // Popup width is two thirds of the shorter screen side
        if (i3 > i4) {
            this.layoutParams.width = (i4 * 2) / 3;
        } else {
            this.layoutParams.width = (i3 * 2) / 3;
        }
        this.windowManager = (WindowManager) getSystemService("window");
        // addView needs overlay permission. Without it, this call throws and the service has no
        // view for onDestroy to remove.
        this.windowManager.addView(this.popupView, this.layoutParams);
        this.closeButton = (ImageButton) this.popupView.findViewById(R.id.closeButton);
        this.closeButton.setOnClickListener(new ControlButtonListener(this, 3));
        this.dragButton = (ImageButton) this.popupView.findViewById(R.id.dragButton);
        // The drag handle moves the window by the finger's raw screen delta since ACTION_DOWN,
        // added to the window position recorded at that moment.
        this.dragButton.setOnTouchListener(new View.OnTouchListener() {
            public int lastX;
            public int lastY;
            public float moveX;
            public float moveY;

            @Override
            @SuppressLint({"ClickableViewAccessibility"})
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                // Action 0 is DOWN, 1 is UP and 2 is MOVE. Other actions return false so they are
                // not consumed.
                if (action != 0) {
                    if (action != 1) {
                        if (action != 2) {
                            return false;
                        }
                        // Raw coordinates are used because the handle moves with the window.
                        // View-relative coordinates would shift on every update and cause jitter.
                        PopupPlayerService.this.layoutParams.x = this.lastX + ((int) (motionEvent.getRawX() - this.moveX));
                        PopupPlayerService.this.layoutParams.y = this.lastY + ((int) (motionEvent.getRawY() - this.moveY));
                        PopupPlayerService.this.windowManager.updateViewLayout(PopupPlayerService.this.popupView, PopupPlayerService.this.layoutParams);
                    }
                    return true;
                }
                this.lastX = PopupPlayerService.this.layoutParams.x;
                this.lastY = PopupPlayerService.this.layoutParams.y;
                this.moveX = motionEvent.getRawX();
                this.moveY = motionEvent.getRawY();
                return true;
            }
        });
        this.progressBar = (ProgressBar) this.popupView.findViewById(R.id.progressBar);
        PlayerView playerView = (PlayerView) this.popupView.findViewById(R.id.playerView);
        playerView.requestFocus();
        playerView.setPlayer(this.player);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setControllerVisibilityListener(new androidx.activity.result.MultiListener(this, 16));
        // The same call is repeated when a raw stream ends, so the argument lists must stay in
        // step.
        MediaUtils.playMedia(this, this.player, this.mediaUrl, this.mediaMimeType, this.headers, this.userAgent, "true");
        // START_NOT_STICKY: if the service is killed, it is not recreated with a null intent,
        // which onStartCommand cannot handle.
        return 2;
    }
}
