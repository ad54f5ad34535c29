/*
 * Keeps a foreground service running while the app is connected to the cast device held in the
 * static connectedDevice, and mirrors that device's playback in an ongoing notification with
 * play/pause and stop buttons. onStartCommand takes wake and Wi-Fi locks, subscribes to play state
 * and volume where the device supports them, sends hardware volume keys to the device through a
 * remote MediaSession backed by VolumeKeyProvider, and polls the play state every 2.5 seconds. The
 * notification buttons send package-scoped broadcasts to the two receivers, which pause, play or
 * stop the device. Stopping runs stop, an optional Back key, disconnect and then stopService, and
 * onDestroy tears everything down.
 */
package net.cyravio.free.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.media.VolumeProviderCompat;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;

import java.util.Timer;
import java.util.TimerTask;

import net.cyravio.free.R;
import net.cyravio.free.activity.Splash;

public class CastCommunicationService extends Service {
    /**
     * Static, so VolumeKeyProvider and the poll task read the same device; it must be set and
     * connected before the service starts, or onStartCommand returns at once without setting
     * anything up.
     */
    public static ConnectableDevice connectedDevice = null;

    /**
     * Subscriptions are kept only so that onDestroy can unsubscribe them.
     */
    public ServiceSubscription playStateSubscription = null;
    public ServiceSubscription volumeSubscription = null;
    public Timer pollTimer;
    public MediaSessionCompat mediaSession;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The timer is cancelled first, so the poll task no longer calls into the device while the
        // rest of teardown runs.
        if(this.pollTimer != null) {
            this.pollTimer.cancel();
            this.pollTimer = null;
        }

        if(this.mediaSession != null) {
            this.mediaSession.setActive(false);
            this.mediaSession.release();
        }

        // A device that is still connected is told to stop and then disconnect, through
        // stopPlayback and disconnectAndStop.
        if(connectedDevice != null && connectedDevice.isConnected())
            stopPlayback(this);

        if(this.playStateSubscription != null)
            playStateSubscription.unsubscribe();

        if(this.volumeSubscription != null)
            volumeSubscription.unsubscribe();

        stopService(new Intent(this, TranscodeService.class));
        stopService(new Intent(this, ProxyService.class));
        stopService(new Intent(this, LocalMediaService.class));
        stopService(new Intent(this, FFmpegTranscodeService.class));

        // unregisterReceiver throws for a receiver that was never registered, as when
        // onStartCommand returned early; the try blocks let teardown carry on.
        try {
            unregisterReceiver(stopReceiver);
        }catch(Exception ex){
            ex.printStackTrace();
        }

        try {
            unregisterReceiver(playPauseReceiver);
        }catch(Exception ex){
            ex.printStackTrace();
        }

        // Locks are released only if held, because the wake lock may already have run out its
        // timeout and both stay null when never created.
        if(wifiLock != null && wifiLock.isHeld())
            wifiLock.release();

        if(wakeLock != null && wakeLock.isHeld())
            wakeLock.release();

        // Passing true also removes the notification shown under id 100.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public WifiManager.WifiLock wifiLock = null;
    public PowerManager.WakeLock wakeLock = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing or disconnected device starts nothing, and START_NOT_STICKY
        // keeps the system from restarting the service afterwards.
        if(intent == null || connectedDevice == null || !connectedDevice.isConnected()) return START_NOT_STICKY;

        // Going foreground comes first and uses the current playState; on a first start that is
        // -1, which hides the play/pause button.
        startForeground(100, buildNotification(playState));

        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        if(powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MyApp:CastCommunicationServiceWakeLock");
            // The timeout is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, after which the system
            // releases the lock on its own.
            wakeLock.acquire(24 * 60 * 60 * 1000L);
        }

        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        //noinspection ConstantConditions
        if(wifiManager != null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "CastCommunicationServiceWifiLock");
            wifiLock.acquire();
            wifiLock.setReferenceCounted(true);
        }

        final boolean hasPlaystateSubscribeCapability = connectedDevice.hasCapability(MediaControl.PlayState_Subscribe);

        final MediaControl mediaControl = connectedDevice.getCapability(MediaControl.class);
        if(mediaControl != null) {
            if (hasPlaystateSubscribeCapability) {
                this.playStateSubscription = mediaControl.subscribePlayState(new MediaControl.PlayStateListener() {
                    @Override
                    public void onSuccess(MediaControl.PlayStateStatus status) {

                        // Updates the notification only when the ordinal changes, so repeated
                        // reports of the same state do not rebuild it.
                        if (playState != status.ordinal()) {
                            playState = status.ordinal();
                            updateNotification(CastCommunicationService.this, playState);
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {

                    }
                });
            }else{
                // 10: play state is not reported by the device
                playState = 10;
                updateNotification(CastCommunicationService.this, playState);
            }
        }

        // Absolute volume on a scale of 25 steps, starting at step 3 until the device reports a
        // level. The device's 0 to 1 volume is scaled and truncated, so 0.62 gives 15.5 and
        // becomes 15.
        final VolumeProviderCompat volumeProvider = new VolumeKeyProvider(this, VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, 25, 3);

        final boolean hasVolumeGetCapability = connectedDevice.hasCapability(VolumeControl.Volume_Get);
        final boolean hasVolumeSubscribeCapability = connectedDevice.hasCapability(VolumeControl.Volume_Subscribe);

        final VolumeControl volumeControl = connectedDevice.getCapability(VolumeControl.class);
        if(volumeControl != null) {
            // The one-time read sets the starting step and the subscription keeps it in step with
            // later changes; errors are ignored, so the step stays where it was.
            if (hasVolumeGetCapability) {
                volumeControl.getVolume(new VolumeControl.VolumeListener() {
                    @Override
                    public void onSuccess(Float vol) {
                        volumeProvider.setCurrentVolume((int) (vol * 25));
                    }

                    @Override
                    public void onError(ServiceCommandError error) {

                    }
                });
            }

            if(hasVolumeSubscribeCapability){
                this.volumeSubscription = volumeControl.subscribeVolume(new VolumeControl.VolumeListener() {
                    @Override
                    public void onSuccess(Float vol) {
                        volumeProvider.setCurrentVolume((int) (vol * 25));
                    }

                    @Override
                    public void onError(ServiceCommandError error) {

                    }
                });
            }
        }

        // setPlaybackToRemote makes the system send hardware volume keys to volumeProvider while
        // the session is active, instead of changing local volume; the session exists only on
        // Lollipop and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.mediaSession = new MediaSessionCompat(this, "CastCommunicationService");

            PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 0.0f, SystemClock.elapsedRealtime())
                    .build();

            mediaSession.setPlaybackState(playbackState);
            mediaSession.setPlaybackToRemote(volumeProvider);

            mediaSession.setActive(true);
        }

        // Runs on the Timer's own thread, first at once and then every 2500 ms; once the device is
        // gone, the service stops itself.
        pollTimer = new Timer();
        pollTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if(connectedDevice == null || !connectedDevice.isConnected()){
                    stopService(new Intent(CastCommunicationService.this, CastCommunicationService.class));
                    return;
                }

                // The poll checks the plain get capability, separate from the subscribe capability
                // checked above; a device without it is shown as state 10.
                boolean hasPlayStateGetCapability = connectedDevice.hasCapability("MediaControl.PlayState");
                MediaControl mediaControl = connectedDevice.getCapability(MediaControl.class);

                if(mediaControl != null) {
                    if (hasPlayStateGetCapability) {
                        // The pending flag allows only one getPlayState query at a time, so a slow
                        // device does not collect a new query every 2.5 s. Both callbacks clear
                        // it, so a failed query does not block later ones.
                        if (!playStateQueryPending) {
                            playStateQueryPending = true;
                            mediaControl.getPlayState(new MediaControl.PlayStateListener() {
                                @Override
                                public void onSuccess(MediaControl.PlayStateStatus status) {
                                    playStateQueryPending = false;

                                    if (playState != status.ordinal()) {
                                        playState = status.ordinal();
                                        updateNotification(CastCommunicationService.this, playState);
                                    }
                                }

                                @Override
                                public void onError(ServiceCommandError error) {
                                    playStateQueryPending = false;
                                }
                            });
                        }
                    } else {
                        if (playState != 10) {
                            playState = 10;
                            updateNotification(CastCommunicationService.this, playState);
                        }
                    }
                }
            }
        }, 0, 2500);

        // These package-prefixed actions match the Intents that buildNotification puts behind the
        // stop and play/pause buttons.
        IntentFilter stopFilter = new IntentFilter();
        stopFilter.addAction(getPackageName() + ".receiver.CastCommunicationServiceStop");
        registerReceiver(stopReceiver, stopFilter);

        IntentFilter playPauseFilter = new IntentFilter();
        playPauseFilter.addAction(getPackageName() + ".receiver.CastCommunicationServicePlayPause");
        registerReceiver(playPauseReceiver, playPauseFilter);

        return START_NOT_STICKY;
    }

    /**
     * When the device has the Back key capability, Back is sent first, and the disconnect and stop
     * happen only after it answers, whether it succeeds or fails. The connection is checked again
     * inside the callbacks because the device may have dropped in the meantime.
     */
    public final void disconnectAndStop(Context context) {
        Intent stopServiceIntent;

        if (connectedDevice != null && connectedDevice.isConnected()) {
            boolean hasBackCapability = connectedDevice.hasCapability("KeyControl.Back");
            KeyControl keyControl = connectedDevice.getCapability(KeyControl.class);

            if (keyControl != null && hasBackCapability) {
                keyControl.back(new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object object) {
                        if (connectedDevice != null && connectedDevice.isConnected()) {
                            connectedDevice.disconnect();
                        }

                        context.stopService(new Intent(context, CastCommunicationService.class));
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        if (connectedDevice != null && connectedDevice.isConnected()) {
                            connectedDevice.disconnect();
                        }

                        context.stopService(new Intent(context, CastCommunicationService.class));
                    }
                });
            } else {
                connectedDevice.disconnect();

                stopServiceIntent = new Intent(context, CastCommunicationService.class);
                context.stopService(stopServiceIntent);
            }
        } else {
            stopServiceIntent = new Intent(context, CastCommunicationService.class);
            context.stopService(stopServiceIntent);
        }
    }

    /**
     * Sends a media stop when the device has MediaControl, then calls disconnectAndStop whether or
     * not the stop succeeded; with no connected device it only stops the service.
     */
    public final void stopPlayback(Context context) {
        if(connectedDevice == null || !connectedDevice.isConnected())
        {
            Intent stopServiceIntent = new Intent(context, CastCommunicationService.class);
            context.stopService(stopServiceIntent);
            return;
        }

        MediaControl mediaControl = connectedDevice.getCapability(MediaControl.class);
        if(mediaControl != null) {
            mediaControl.stop(new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    disconnectAndStop(context);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    disconnectAndStop(context);
                }
            });
        }else {
            disconnectAndStop(context);
        }
    }

    /**
     * Holds a PlayStateStatus ordinal, -1 before any report and 10 when the device cannot report
     * one. It is written by the poll thread, the device callbacks and the receivers.
     */
    public int playState = -1;
    public boolean playStateQueryPending = false;

    public final Notification buildNotification(int state) {
        int smallIconId = R.drawable.baseline_cast_connected_white_24;

        RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.notification_panel);
        // Both broadcasts use request code 0 but different actions, so they are two separate
        // PendingIntents. Tapping the notification body opens Splash.
        PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".receiver.CastCommunicationServicePlayPause"), 0);
        expandedView.setOnClickPendingIntent(R.id.notificationPlayPauseButton, playPausePendingIntent);

        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".receiver.CastCommunicationServiceStop"), 0);
        expandedView.setOnClickPendingIntent(R.id.notificationStopButton, stopPendingIntent);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, Splash.class), 0);

        // 2 (playing) shows a pause icon; 3, 4 and 10 show a play icon, and playPauseReceiver
        // sends play for exactly those. Any other value, including -1, hides the button, for
        // example when the device reports 1.
        switch (state) {
            case 2:
                expandedView.setViewVisibility(R.id.notificationPlayPauseButton, View.VISIBLE);
                expandedView.setImageViewResource(R.id.notificationPlayPauseButton, R.drawable.baseline_pause_black_24);
                break;
            case 3:
            case 4:
            case 10:
                expandedView.setViewVisibility(R.id.notificationPlayPauseButton, View.VISIBLE);
                expandedView.setImageViewResource(R.id.notificationPlayPauseButton, R.drawable.baseline_play_arrow_black_24);
                break;
            case 5:
            case 6:
            case 0:
            case 1:
            default:
                expandedView.setViewVisibility(R.id.notificationPlayPauseButton, View.GONE);
                break;
        }

        // Falls back to "Unknown" when there is no device or it has no friendly name.
        String deviceName = "Unknown";
        if(connectedDevice != null && connectedDevice.getFriendlyName() != null)
            deviceName = connectedDevice.getFriendlyName();

        expandedView.setTextViewText(R.id.notificationContent, getString(R.string.connectsdk_notification_connected, deviceName));

        Notification notification;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CastCommunicationService")
                .setSmallIcon(smallIconId)
                .setContent(expandedView)
                .setContentIntent(pendingIntent)
                .setGroupSummary(true)
                .setWhen(System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        // On Android O and later the channel is created on every build; reusing the same id does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("CastCommunicationService", "Cast Communication Service", NotificationManager.IMPORTANCE_MIN);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }

        notification = builder.build();
        // FLAG_NO_CLEAR keeps the notification from being removed by a clear-all while the service
        // runs.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        return notification;
    }

    /**
     * Calling startForeground again with the same id 100 replaces the shown notification instead
     * of adding another one.
     */
    public static void updateNotification(CastCommunicationService service, int playState) {
        service.startForeground(100, service.buildNotification(playState));
    }

    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The stop button leads here; stopPlayback ends in stopService, which runs onDestroy.
            stopPlayback(context);
        }
    };

    public BroadcastReceiver playPauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Does nothing with no connected device or no MediaControl. States other than 2, 3, 4
            // and 10 fall through the switch untouched, matching the hidden button.
            if(connectedDevice == null || !connectedDevice.isConnected()) return;

            MediaControl mediaControl = connectedDevice.getCapability(MediaControl.class);
            if(mediaControl == null) return;

            ResponseListener<Object> listener = null;

            switch (playState) {
                case 2: // playing
                    mediaControl.pause(new ResponseListener<Object>() {

                        @Override
                        public void onSuccess(Object object) {
                            // After a successful pause the state is set to Paused right away, so
                            // the icon flips without waiting for the next poll.
                            if(playState != MediaControl.PlayStateStatus.Paused.ordinal()) {
                                playState = MediaControl.PlayStateStatus.Paused.ordinal();
                                updateNotification(CastCommunicationService.this, playState);
                            }
                        }

                        @Override
                        public void onError(ServiceCommandError error) {

                        }
                    });

                    break;
                case 3: // paused
                    // Case 3 falls through to cases 4 and 10 on purpose: all send play, but only a
                    // known paused state updates the notification; for 4 and 10 the listener stays
                    // null.
                    listener = new ResponseListener<Object>() {
                        @Override
                        public void onSuccess(Object object) {
                            if(playState != MediaControl.PlayStateStatus.Playing.ordinal()){
                                playState = MediaControl.PlayStateStatus.Playing.ordinal();
                                updateNotification(CastCommunicationService.this, playState);
                            }
                        }

                        @Override
                        public void onError(ServiceCommandError error) {

                        }
                    };
                case 4: // buffering, shown with a play button
                case 10: // unknown, lack play_state capability

                    mediaControl.play(listener);
                    break;
            }
        }
    };
}
