/*
 * Shows a stream in a small floating window drawn over other apps, as a foreground service with
 * its own notification whose tap broadcasts the stop action. onStartCommand reads the media name,
 * URL, type, headers and user agent from the "DB" shared preferences rather than from the intent,
 * inflates the overlay, adds it through WindowManager and wires the close and drag buttons. When
 * the URL is not empty it builds an ExoPlayer, attaches it to the PlayerView and starts it with
 * autoStart "true"; the player listener drives the progress bar and either restarts or ends
 * playback. A phone-state receiver pauses and resumes around calls, and onDestroy releases the
 * player, removes the window and unregisters the receivers.
 */
package net.cyravio.free.playertype;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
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

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import iptv.app.core.media.MediaPlaybackStarter;
import iptv.app.core.handlers.CloseButtonClickListener;
import iptv.app.core.handlers.ControllerVisibilityHandler;

import net.cyravio.free.R;

public class PopupPlayer extends Service {

    /**
     * Filled from shared preferences on each start and used again when an ended stream is
     * restarted.
     */
    public String mediaUrl, mediaType, headers, userAgent;

    /**
     * Replaced on each start; the listener and the phone-state receiver act on whichever player
     * this field holds.
     */
    public SimpleExoPlayer player;

    /**
     * Both are kept because the drag listener moves the window through them, and a repeated start
     * and onDestroy remove the view through windowManager.
     */
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;

    /**
     * The root view of the floating window; once set, it is the view a repeated start or onDestroy
     * removes.
     */
    public View overlayView;

    public ImageButton closeButton;
    public ImageButton dragButton;
    /**
     * Looked up only when the URL is not empty, which is also the only case where the listener
     * that shows and hides it is attached.
     */
    public ProgressBar progressBar;

    /**
     * Listens for the package's PopupPlayerStop action, which the notification's tap broadcasts,
     * and stops this service.
     */
    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            context.stopService(new Intent(context, PopupPlayer.class));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {

        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // The player is stopped and released before its window is taken off the screen.
        if (player != null) {

            player.stop();
            player.release();
        }

        if (windowManager != null) {

            // Removed only when both the manager and the view exist; neither field is cleared
            // afterwards.
            if (overlayView != null) {

                windowManager.removeView(overlayView);
            }
        }

        // "" matches no real phone state, so after a later start the first call-state broadcast is
        // acted on even if it repeats the last one seen.
        if ((lastPhoneState != null) && (!lastPhoneState.equals("")))
        {
            lastPhoneState = "";
        }

        // Each unregister has its own try/catch, so a failure on one still lets the other receiver
        // be removed.
        try
        {
            unregisterReceiver(stopReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            unregisterReceiver(phoneStateReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // true also removes the notification shown by startForeground.
        stopForeground(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {

        // With a null intent nothing is set up and only START_NOT_STICKY is returned.
        if (intent != null) {

            // Missing keys read as "": with no saved URL, mediaUrl is "" and the service stops
            // itself in the else branch below.
            SharedPreferences sharedPreferences = getSharedPreferences("DB", Service.MODE_PRIVATE);

            String mediaName = sharedPreferences.getString("PopupPlayer_MediaName", "");
            mediaUrl = sharedPreferences.getString("PopupPlayer_MediaUrl", "");
            mediaType = sharedPreferences.getString("PopupPlayer_MediaType", "");
            headers  = sharedPreferences.getString("PopupPlayer_Headers", "");
            userAgent = sharedPreferences.getString("PopupPlayer_UserAgent", "");

            Intent stopIntent = new Intent(getPackageName() + ".receiver.PopupPlayerStop");
            // A separate action from BackgroundPlayer's stop action, so each notification stops
            // only its own service.
            PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "PopupPlayer");
            notificationBuilder.setContentTitle(mediaName);
            notificationBuilder.setContentText(getString(R.string.standoutplayer_NotificationMessage));
            notificationBuilder.setSmallIcon(R.drawable.baseline_open_in_new_white_24);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setGroupSummary(true);
            notificationBuilder.setWhen(System.currentTimeMillis());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }

            // From API 26 a notification must name an existing channel; this id matches the
            // builder's "PopupPlayer".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = new NotificationChannel("PopupPlayer", "Popup Player", NotificationManager.IMPORTANCE_MIN);

                if (notificationManager != null) {

                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }

            Notification notification = notificationBuilder.build();
            // FLAG_NO_CLEAR keeps the notification from being cleared, so stopping goes through
            // its tap.
            notification.flags |= Notification.FLAG_NO_CLEAR;

            // Id 2 differs from BackgroundPlayer's id 1, so both notifications can show at once.
            startForeground(2, notification);

            LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

            // Without an inflater no window is shown and the service stops itself in the last else
            // branch.
            if (layoutInflater != null) {

                // A repeated start shows a new window, so the one shown before is removed first.
                if (overlayView != null) {

                    windowManager.removeView(overlayView);
                }

                // Inflated with no parent because the view becomes the root of its own window.
                overlayView = layoutInflater.inflate(R.layout.popup_player, null);

                windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);

                // From API 26 apps must use TYPE_APPLICATION_OVERLAY, and before that TYPE_PHONE;
                // both need the draw-over-other-apps permission, and FLAG_NOT_FOCUSABLE sends key
                // input to the app underneath while the window still gets touches.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

                } else {

                    layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                }

                // With START and TOP gravity, x and y are pixel offsets from the top-left corner,
                // starting at 5 by 5.
                layoutParams.gravity = Gravity.START | Gravity.TOP;
                layoutParams.x = 5;
                layoutParams.y = 5;

                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                // The width is two-thirds of the shorter screen side, and the height wraps the
                // content: 1920 by 1080 gives 2*1080/3 = 720 in either orientation, and a
                // 1000-pixel side gives 666 through integer division.
                if (displayMetrics.widthPixels > displayMetrics.heightPixels) {

                    layoutParams.width = 2 * displayMetrics.heightPixels / 3;

                } else {

                    layoutParams.width = 2 * displayMetrics.widthPixels / 3;
                }

                windowManager.addView(overlayView, layoutParams);

                closeButton = overlayView.findViewById(R.id.closeButton);
                // The close action is handed to CloseButtonClickListener, which receives this
                // service.
                closeButton.setOnClickListener(new CloseButtonClickListener(this));

                dragButton = overlayView.findViewById(R.id.dragButton);

                // Raw screen coordinates are used because the button moves along with the window,
                // so coordinates relative to the view would shift under the finger.
                dragButton.setOnTouchListener(new View.OnTouchListener() {

                    int startX, startY;
                    float touchX, touchY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch (event.getAction()) {

                            // Returning true here is what lets the button receive the following
                            // MOVE events; the window origin and the touch point are saved as the
                            // base for each move.
                            case MotionEvent.ACTION_DOWN:

                                startX = layoutParams.x;
                                startY = layoutParams.y;

                                touchX = event.getRawX();
                                touchY = event.getRawY();

                                return true;

                            case MotionEvent.ACTION_UP:

                                return true;

                            case MotionEvent.ACTION_MOVE:

                                // New origin = saved origin + finger delta: a window at (5,5),
                                // with a touch down at (100,200) and a move to (160,260), ends up
                                // at (65,65).
                                layoutParams.x = startX + (int)(event.getRawX() - touchX);
                                layoutParams.y = startY + (int)(event.getRawY() - touchY);

                                windowManager.updateViewLayout(overlayView, layoutParams);

                                return true;

                        }

                        // Other actions, such as CANCEL, are not consumed.
                        return false;
                    }
                });

                if (!mediaUrl.equals("")) {

                    progressBar = overlayView.findViewById(R.id.progressBar);

                    PlayerView playerView = overlayView.findViewById(R.id.playerView);

                    playerView.requestFocus();
                    // Changes in the controller's visibility are handed to
                    // ControllerVisibilityHandler with this service.
                    playerView.setControllerVisibilityListener(new ControllerVisibilityHandler(this));

                    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                    TrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
                    DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);

                    // The player of a repeated start replaces the earlier one, which is released
                    // first.
                    if (player != null) {

                        player.stop();
                        player.release();
                    }

                    player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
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
                        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                            // The progress bar shows on BUFFERING and IDLE and hides on READY only
                            // while playWhenReady is true, so a player that is ready but paused
                            // keeps the bar visible.
                            switch (playbackState) {

                                case Player.STATE_BUFFERING:

                                    progressBar.setVisibility(View.VISIBLE);

                                    break;

                                case Player.STATE_ENDED:

                                    // guessFileName takes the name from the URL path and adds
                                    // ".bin" when it has no extension, so ".ts" streams and URLs
                                    // without an extension restart, while others such as ".mp4"
                                    // stop the service.
                                    String fileName = URLUtil.guessFileName(mediaUrl, null, null);

                                    if (fileName.endsWith(".bin") || fileName.endsWith(".ts")) {

                                        // Restarts the same URL with autoStart "true" on the same
                                        // player.
                                        MediaPlaybackStarter.start(PopupPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");

                                    } else {

                                        stopService(new Intent(PopupPlayer.this, PopupPlayer.class));
                                    }

                                    break;

                                case Player.STATE_IDLE:

                                    progressBar.setVisibility(View.VISIBLE);
                                    break;

                                case Player.STATE_READY:

                                    if (playWhenReady) {

                                        progressBar.setVisibility(View.GONE);
                                    }

                                    break;

                            }
                        }

                        @Override
                        public void onRepeatModeChanged(int repeatMode) {

                        }

                        @Override
                        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                        }

                        @Override
                        public void onPlayerError(ExoPlaybackException error) {

                            // Any playback error stops the service, which releases the player and
                            // removes the window in onDestroy.
                            stopService(new Intent(PopupPlayer.this, PopupPlayer.class));
                        }

                        @Override
                        public void onPositionDiscontinuity(int reason) {

                        }

                        @Override
                        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                        }

                        @Override
                        public void onSeekProcessed() {

                        }
                    });

                    // The player is attached to the view before playback starts, so its first
                    // frames draw in the window.
                    playerView.setPlayer(player);

                    // Always passes "true" as autoStart; this service has no start flag.
                    MediaPlaybackStarter.start(this, player, mediaUrl, mediaType, headers, userAgent, "true");

                } else {

                    // The window is already added at this point, and onDestroy removes it after
                    // this method returns.
                    stopService(new Intent(this, PopupPlayer.class));
                }

            } else {

                stopService(new Intent(this, PopupPlayer.class));
            }

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getPackageName() + ".receiver.PopupPlayerStop");

            // Registered after the stopService calls above too; onDestroy runs only after this
            // method returns, so it still unregisters these receivers.
            registerReceiver(stopReceiver, intentFilter);

            IntentFilter intentFilterPhoneState = new IntentFilter();
            intentFilterPhoneState.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

            registerReceiver(phoneStateReceiver, intentFilterPhoneState);
        }

        return START_NOT_STICKY;
    }

    /**
     * Static and separate from BackgroundPlayer's field of the same name; it drops repeated
     * broadcasts of one phone state.
     */
    public static String lastPhoneState = null;

    public BroadcastReceiver phoneStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                Bundle bundle = intent.getExtras();

                if (bundle != null)
                {
                    String phoneState = bundle.getString(TelephonyManager.EXTRA_STATE);

                    if ((phoneState != null) && (!phoneState.equals(lastPhoneState)))
                    {
                        lastPhoneState = phoneState;

                        if (player != null)
                        {
                            // RINGING pauses and shows a toast only if the player was playing;
                            // OFFHOOK pauses without a toast; IDLE sets playWhenReady true whether
                            // or not it was playing before the call.
                            if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))
                            {
                                if (player.getPlayWhenReady())
                                {
                                    player.setPlayWhenReady(false);

                                    Toast.makeText(context, context.getString(R.string.player_Paused), Toast.LENGTH_LONG).show();
                                }
                            }
                            else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
                            {
                                player.setPlayWhenReady(false);
                            }
                            else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE))
                            {
                                player.setPlayWhenReady(true);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure while handling the broadcast is printed and dropped, so it cannot
                // end the receiver with an exception.
                e.printStackTrace();
            }
        }
    };
}
