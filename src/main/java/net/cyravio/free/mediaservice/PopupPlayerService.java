/*
 * Shows media in a floating overlay window driven by an ExoPlayer, and keeps it alive as a
 * foreground service with an ongoing notification. onStartCommand first copies the intent extras
 * into fields. It then posts the notification, registers the stop and phone-state receivers,
 * builds the player, and adds the overlay with its close, drag and controller listeners. Last, it
 * passes the saved fields to MediaUtils.playMedia. The player listener, the receivers and the drag
 * handler all share the fields player, layoutParams, windowManager and popupView. onDestroy
 * releases the player, removes the overlay, unregisters both receivers and leaves the foreground
 * state.
 */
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
import android.graphics.PixelFormat;
import android.os.BaseBundle;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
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

    /**
     * Registered in onStartCommand for the package-scoped popupPlayer action and unregistered in
     * onDestroy, so the same instance must be used for both calls.
     */
    public final StopReceiver stopReceiver = new StopReceiver();
    /**
     * Media fields are replaced from the intent on every start and kept so the STATE_ENDED handler
     * can replay the same media with the same headers and user agent.
     */
    public String mediaUrl = null;
    public String mediaMimeType = null;
    public String headers = null;
    public String userAgent = null;
    /**
     * Last phone state seen by PhoneStateReceiver; it is null until the first broadcast, so the
     * first non-null state always counts as a change.
     */
    public String callState = null;
    /**
     * Null before the first start and after onDestroy; onStartCommand treats a non-null value as
     * an earlier popup that must be torn down.
     */
    public ExoPlayer player = null;
    public final PhoneStateReceiver phoneStateReceiver = new PhoneStateReceiver();
    public ImageButton closeButton = null;
    public ImageButton dragButton = null;
    /**
     * onDestroy clears popupView and windowManager together and removes the view only when both
     * are set.
     */
    public View popupView = null;
    public WindowManager windowManager = null;
    public WindowManager.LayoutParams layoutParams = null;
    public ProgressBar progressBar = null;

    /**
     * Static, so it holds no reference to the service; it stops the service through the receiving
     * context, and the system then runs onDestroy.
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
            // A broadcast with no extras, or with no EXTRA_STATE, is ignored.
            BaseBundle extras = intent.getExtras();
            if (extras != null) {
                String state = extras.getString(TelephonyManager.EXTRA_STATE);
                // A repeated state is dropped, so RINGING followed by RINGING pauses at most once;
                // only a change such as IDLE then RINGING is acted on.
                if (state != null && !state.equals(callState)) {
                    callState = state;
                    if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) || state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        // Pauses only if playback was requested, so no toast appears when the user
                        // had already paused; nothing here resumes playback when the state returns
                        // to IDLE.
                        if (player.getPlayWhenReady()) {
                            player.setPlayWhenReady(false);
                            Toast.makeText(context, context.getString(R.string.player_Paused), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only by start commands.
        return null;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Each teardown step is guarded by a null check, and nulling the field afterwards marks
        // that no player exists.
        if (this.player != null) {
            this.player.stop();
            this.player.release();
            this.player = null;
        }
        // The view is removed here; otherwise it would stay attached to the window manager after
        // the service is gone.
        if (!(this.windowManager == null || this.popupView == null)) {
            this.windowManager.removeView(this.popupView);
            this.windowManager = null;
            this.popupView = null;
        }
        unregisterReceiver(this.stopReceiver);
        unregisterReceiver(this.phoneStateReceiver);
        // Passing true also removes the ongoing notification posted by startForeground.
        stopForeground(true);
    }

    @Override
    @OptIn(markerClass = {UnstableApi.class})
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra gives null; mediaName is used only as the notification title.
        String mediaName = intent.getStringExtra("mediaName");
        this.mediaUrl = intent.getStringExtra("mediaUrl");
        this.mediaMimeType = intent.getStringExtra("mediaMimeType");
        this.headers = intent.getStringExtra("headers");
        this.userAgent = intent.getStringExtra("userAgent");
        // The same action string is registered for stopReceiver below, so tapping the
        // notification's Stop action stops this service. Android 12 and later require
        // FLAG_IMMUTABLE or FLAG_MUTABLE on every PendingIntent.
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".receiver.popupPlayer"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "popupPlayer").setTicker(getString(R.string.standoutplayer_Ticker)).setContentTitle(mediaName).setContentText(getString(R.string.standoutplayer_ContentText)).setSmallIcon(R.drawable.baseline_open_in_new_24).addAction(R.drawable.baseline_open_in_new_24, getString(R.string.standoutplayer_Stop), contentIntent);
        builder.setWhen(System.currentTimeMillis()).setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(NewerApis.popupPlayerChannel());
        }
        Notification notification = builder.build();
        // FLAG_NO_CLEAR keeps the notification from being swiped away or cleared, so the Stop
        // action stays reachable while the popup runs.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // This runs before the receivers, player and overlay are set up, so the service is already
        // in the foreground while they are built.
        startForeground(2, notification);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getPackageName() + ".receiver.popupPlayer");
        // From API 33, registration goes through NewerApis.registerReceiver with the same receiver
        // and filter; below that, registerReceiver is called directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NewerApis.registerReceiver(this, this.stopReceiver, intentFilter);
        } else {
            registerReceiver(this.stopReceiver, intentFilter);
        }
        IntentFilter phoneStateFilter = new IntentFilter();
        phoneStateFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NewerApis.registerReceiver(this, this.phoneStateReceiver, phoneStateFilter);
        } else {
            registerReceiver(this.phoneStateReceiver, phoneStateFilter);
        }
        // Each new player gets its own bandwidth meter and track selector.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(this);
        playerBuilder.setBandwidthMeter(bandwidthMeter);
        playerBuilder.setTrackSelector(trackSelector);
        // A new start replaces the popup: the player and overlay of the last start are released
        // first.
        if (this.player != null) {
            this.player.release();
            // Relies on windowManager and popupView still holding the earlier start's values,
            // since only onDestroy clears them.
            this.windowManager.removeView(this.popupView);
        }
        this.player = playerBuilder.build();
        this.player.addListener(new Player.Listener() {
            @Override
            public final void onPlaybackStateChanged(int state) {
                // IDLE leaves the spinner as it is.
                if (state == Player.STATE_BUFFERING) {
                    PopupPlayerService.this.progressBar.setVisibility(View.VISIBLE);
                } else if (state == Player.STATE_READY) {
                    PopupPlayerService.this.progressBar.setVisibility(View.GONE);
                } else if (state == Player.STATE_ENDED) {
                    // Raw stream files are restarted when they end; anything else closes the popup
                    String filename = URLUtil.guessFileName(PopupPlayerService.this.mediaUrl, null, null);
                    // guessFileName builds a name from the URL path: ".../live/chunk.ts" gives
                    // "chunk.ts", which is replayed, and a path with no extension such as
                    // ".../live/stream" gets the default ".bin" and is replayed as well, while
                    // ".../movie.mp4" ends the service.
                    if (filename.endsWith(".bin") || filename.endsWith(".ts")) {
                        MediaUtils.playMedia(PopupPlayerService.this, PopupPlayerService.this.player, PopupPlayerService.this.mediaUrl, PopupPlayerService.this.mediaMimeType, PopupPlayerService.this.headers, PopupPlayerService.this.userAgent, "true");
                    } else {
                        stopService(new Intent(PopupPlayerService.this, PopupPlayerService.class));
                    }
                }
            }

            @Override
            public final void onPlayerError(@NonNull PlaybackException error) {
                // Any playback error ends the service with no retry, and onDestroy then tears the
                // popup down.
                stopService(new Intent(PopupPlayerService.this, PopupPlayerService.class));
            }
        });
        // Inflated with no parent, because the window manager becomes its parent when the view is
        // added below.
        this.popupView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.aievj, null);
        // API 26 and later accept only TYPE_APPLICATION_OVERLAY for overlay windows; older
        // versions use TYPE_PHONE. FLAG_NOT_FOCUSABLE lets touches outside the popup reach other
        // apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        } else {
            this.layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }
        this.layoutParams.gravity = Gravity.TOP | Gravity.START;
        // x and y are pixel offsets from the top-start corner set by gravity, so the popup starts
        // 5 px in from both edges; the drag handler moves the popup by changing these same fields.
        this.layoutParams.x = 5;
        this.layoutParams.y = 5;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // Popup width is two thirds of the shorter screen side
        if (width > height) {
            // Multiplying before dividing keeps integer precision. For example, 1920x1080 in
            // landscape gives 1080*2/3 = 720 px, the same as 1080x1920 in portrait, so the
            // starting width does not depend on orientation. The height stays WRAP_CONTENT.
            this.layoutParams.width = (height * 2) / 3;
        } else {
            this.layoutParams.width = (width * 2) / 3;
        }
        this.windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The overlay appears here; adding an overlay window needs the draw-over-other-apps
        // permission, and without it addView throws.
        this.windowManager.addView(this.popupView, this.layoutParams);
        this.closeButton = this.popupView.findViewById(R.id.closeButton);
        this.closeButton.setOnClickListener(new ControlButtonListener(this, 3));
        this.dragButton = this.popupView.findViewById(R.id.dragButton);
        this.dragButton.setOnTouchListener(new View.OnTouchListener() {
            // The window position and raw touch point are saved at ACTION_DOWN, and each MOVE
            // offsets that saved position by the distance the finger has travelled since.
            public int lastX;
            public int lastY;
            public float moveX;
            public float moveY;

            @Override
            @SuppressLint({"ClickableViewAccessibility"})
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                // Actions other than DOWN, UP and MOVE return false so they are not consumed.
                if (action != MotionEvent.ACTION_DOWN) {
                    if (action != MotionEvent.ACTION_UP) {
                        if (action != MotionEvent.ACTION_MOVE) {
                            return false;
                        }
                        // Raw screen coordinates are used because the button moves with the
                        // window, so view-relative ones would shift during the drag. For example,
                        // DOWN at raw (100,200) with the window at (5,5), then MOVE to (160,230),
                        // puts the window at (65,35).
                        PopupPlayerService.this.layoutParams.x = this.lastX + ((int) (motionEvent.getRawX() - this.moveX));
                        PopupPlayerService.this.layoutParams.y = this.lastY + ((int) (motionEvent.getRawY() - this.moveY));
                        PopupPlayerService.this.windowManager.updateViewLayout(PopupPlayerService.this.popupView, PopupPlayerService.this.layoutParams);
                    }
                    // UP is consumed without moving the window, which stays where the last MOVE
                    // left it.
                    return true;
                }
                this.lastX = PopupPlayerService.this.layoutParams.x;
                this.lastY = PopupPlayerService.this.layoutParams.y;
                this.moveX = motionEvent.getRawX();
                this.moveY = motionEvent.getRawY();
                return true;
            }
        });
        this.progressBar = this.popupView.findViewById(R.id.progressBar);
        PlayerView playerView = this.popupView.findViewById(R.id.playerView);
        playerView.requestFocus();
        playerView.setPlayer(this.player);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setControllerVisibilityListener(new androidx.activity.result.MultiListener(this, 16));
        // Playback starts last, once the progress bar and listeners exist, so the first BUFFERING
        // callback can show the spinner; the STATE_ENDED replay repeats this same call.
        MediaUtils.playMedia(this, this.player, this.mediaUrl, this.mediaMimeType, this.headers, this.userAgent, "true");
        // If the service is killed, it is not recreated with a null intent, which onStartCommand
        // cannot handle.
        return START_NOT_STICKY;
    }
}
