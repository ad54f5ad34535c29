/*
 * Runs a foreground service that plays one media stream in the background with an ExoPlayer,
 * configured from the start intent's extras. It posts a notification that cannot be swiped away,
 * with a Stop action whose broadcast reaches StopReceiver, and a phone-state receiver stops the
 * service on a ringing or answered call. It broadcasts "started" and "stopped" status on the
 * controller action. When a cast device is connected and headSet is "true", a Timer runs SyncTask
 * to keep local playback aligned with the device's position. onDestroy cancels the timer, releases
 * the player, broadcasts "stopped" and unregisters both receivers.
 */
package net.cyravio.free.mediaservice;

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
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.core.app.NotificationCompat;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import com.connectsdk.service.capability.MediaControl;
import com.google.firebase.heartbeatinfo.NewerApis;

import java.util.Timer;

import net.cyravio.free.R;
import net.cyravio.free.cast.CastCommunicationService;

import app.proxy.MediaUtils;

public class BackgroundPlayerService extends Service {

    /**
     * Static, so both names outlive any one service instance; each start overwrites them, and
     * onDestroy reads mediaName for its broadcast.
     */
    public static String mediaName = "";
    public static String appName = "";
    public final StopReceiver stopReceiver = new StopReceiver();
    /**
     * Count from 0 to 5 of in-sync position readings, changed only by PositionSyncListener;
     * corrective seeks or pauses happen only while it is 0.
     */
    public int stableCount = 0;
    /**
     * True only while the player is in STATE_READY; SyncTask requests a remote position only then.
     */
    public boolean ready = false;
    public String mediaId = null;
    public String mediaUrl = null;
    public String mimeType = null;
    public String headers = null;
    public String userAgent = null;
    /**
     * Last phone state handled, so repeated broadcasts of the same state are ignored.
     */
    public String lastPhoneState = null;
    public final BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            BaseBundle bundle = intent.getExtras();
            if (bundle != null) {
                String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                if (state != null && !state.equals(lastPhoneState)) {
                    lastPhoneState = state;
                    // Only a ringing or off-hook state stops playback; a return to idle does not
                    // restart it.
                    if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) || state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        context.stopService(new Intent(context, BackgroundPlayerService.class));
                        Toast.makeText(context, context.getString(R.string.player_Paused), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };
    public ExoPlayer player = null;

    /**
     * A cancelled Timer cannot schedule again, so a restart swaps in a new one and onDestroy nulls
     * it.
     */
    public Timer timer = new Timer();

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Polling is cancelled and ready cleared before the player is released, so no further
        // SyncTask run requests a position for a player that is gone.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        ready = false;

        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        // Unlike the "started" broadcast, which carries appName, the description here is empty.
        Intent intent = new Intent();
        intent.setAction(getPackageName() + ".receiver.backgroundController");
        intent.putExtra("mediaId", mediaId);
        intent.putExtra("mediaName", mediaName);
        intent.putExtra("mediaDescription", "");
        intent.putExtra("status", "stopped");
        sendBroadcast(intent);

        // Pairs with the registrations in onStartCommand.
        unregisterReceiver(stopReceiver);
        unregisterReceiver(phoneStateReceiver);

        // true also removes the notification.
        stopForeground(true);
    }

    @Override
    @OptIn(markerClass = UnstableApi.class)
    public final int onStartCommand(Intent intent, int flags, int startId) {
        appName = getString(R.string.app_name);
        mediaId = intent.getStringExtra("mediaId");
        mediaName = intent.getStringExtra("mediaName");
        mediaUrl = intent.getStringExtra("mediaUrl");
        mimeType = intent.getStringExtra("mediaMimeType");
        headers = intent.getStringExtra("headers");
        userAgent = intent.getStringExtra("userAgent");
        String autoStart = intent.getStringExtra("autoStart");
        // Flags arrive as the strings "true" or "false"; a missing extra counts as "false".
        if (autoStart == null) {
            autoStart = "false";
        }
        String headSet = intent.getStringExtra("headSet");
        if (headSet == null) {
            headSet = "false";
        }

        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on; FLAG_UPDATE_CURRENT
        // reuses an existing intent and updates its extras.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // Sends the same action stopReceiver is registered for below, so tapping Stop ends the
        // service.
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this.getPackageName() + ".receiver.backgroundPlayer"), flag);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "backgroundPlayer")
                .setTicker(getString(R.string.playerservice_Ticker))
                .setContentTitle(mediaName)
                .setContentText(getString(R.string.playerservice_ContentText))
                .setSmallIcon(R.drawable.baseline_audiotrack_24)

                .addAction(R.drawable.baseline_audiotrack_24, getString(R.string.playerservice_Stop), stopPendingIntent)
                .setWhen(System.currentTimeMillis())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Channels exist only from Android O; the channel must match the builder's
        // "backgroundPlayer" id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(NewerApis.backgroundPlayerChannel());
        }

        Notification notification = builder.build();
        // Keeps the user from clearing the notification while playback runs.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // Fixed id 1, so each new start replaces the same notification.
        startForeground(1, notification);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getPackageName() + ".receiver.backgroundPlayer");
        // From API 33 registration goes through NewerApis.registerReceiver; older versions
        // register directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NewerApis.registerReceiver(this, stopReceiver, intentFilter
            );
        } else {
            registerReceiver(stopReceiver, intentFilter);
        }

        // Register the BroadcastReceiver
        IntentFilter phoneStateFilter = new IntentFilter();
        phoneStateFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NewerApis.registerReceiver(this, phoneStateReceiver, phoneStateFilter);
        } else
            registerReceiver(phoneStateReceiver, phoneStateFilter);


        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(getPackageName() + ".receiver.backgroundController");
        intentBroadcast.putExtra("mediaId", mediaId);
        intentBroadcast.putExtra("mediaName", mediaName);
        intentBroadcast.putExtra("mediaDescription", appName);
        intentBroadcast.putExtra("status", "started");
        sendBroadcast(intentBroadcast);


        DefaultBandwidthMeter bandwidthMeter =
                new DefaultBandwidthMeter.Builder(this).build();

        // Create a track selector
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);

        // A new start replaces the stream: the player and position polls of the last start end
        // first.
        if (player != null) {
            // Java's Timer cannot take new tasks after cancel, hence the fresh instance for the
            // sync task scheduled below.
            timer.cancel();
            timer = new Timer();
            player.release();
        }

        // Build the player
        ExoPlayer.Builder builderExo = new ExoPlayer.Builder(this);
        builderExo.setBandwidthMeter(bandwidthMeter);
        builderExo.setTrackSelector(trackSelector);
        // The old player, if any, was released above; this field now holds the only live player.
        player = builderExo.build();

        player.addListener(new Player.Listener() {
            @Override
            public final void onTimelineChanged(@NonNull Timeline timeline, int reason) {
            }

            @Override
            public final void onPlaybackStateChanged(int state) {

                /*
                STATE_IDLE = 1;
                STATE_BUFFERING = 2;
                STATE_READY = 3;
                STATE_ENDED = 4;
                 */
                if (state == Player.STATE_READY) {
                    // Lets SyncTask start polling.
                    ready = true;
                } else if (state == Player.STATE_BUFFERING) {
                    // Clears ready so syncing pauses while loading.
                    ready = false;
                } else if (state == Player.STATE_ENDED) {
                    // guessFileName derives a name from the URL; when it ends in ".bin" or ".ts",
                    // the end of the stream starts the same URL again with autoStart "true", and
                    // any other ending stops the service, which runs onDestroy.
                    String fileName = URLUtil.guessFileName(mediaUrl, null, null);
                    if (fileName.endsWith(".bin") || fileName.endsWith(".ts")) {
                        MediaUtils.playMedia(BackgroundPlayerService.this, player, mediaUrl, mimeType, headers, userAgent, "true");
                    } else {
                        stopService(new Intent(BackgroundPlayerService.this, BackgroundPlayerService.class));
                    }

                }
            }

            @Override
            public final void onPlayerError(@NonNull PlaybackException error) {
                // Any playback error ends the service instead of retrying.
                stopService(new Intent(BackgroundPlayerService.this, BackgroundPlayerService.class));
            }
        });

        // autoStart is passed on as the string "true" or "false".
        MediaUtils.playMedia(this, player, mediaUrl, mimeType, headers, userAgent, autoStart);


        if (CastCommunicationService.connectedDevice != null) {
            if (CastCommunicationService.connectedDevice.isConnected()) {
                // Headset mode needs a connected device whose MediaControl reports position;
                // lacking either capability, the service stops at once.
                if (headSet.equals("true")) {
                    MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);

                    if (mediaControl != null) {
                        boolean hasPosition = CastCommunicationService.connectedDevice.hasCapability(MediaControl.Position);

                        if (hasPosition) {
                            // First poll after 500 ms, then every 2500 ms.
                            timer.schedule(new SyncTask(this, mediaControl), 500, 2500);
                        } else {
                            stopService(new Intent(this, BackgroundPlayerService.class));
                        }

                    } else {
                        stopService(new Intent(this, BackgroundPlayerService.class));
                    }

                }
            }
        }

        // After the process is killed the service is not recreated until another start intent
        // arrives.
        return START_NOT_STICKY;
    }
}
