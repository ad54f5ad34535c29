/*
 * Runs as a foreground service that keeps one cast device session going while the app is in the
 * background. onStartCommand posts a notification with play/pause and stop buttons and holds a
 * partial wake lock and a high-performance Wi-Fi lock. When the device is connected, it also feeds
 * the static playState and currentMedia from device subscriptions plus polling timers that fire
 * every 2500 ms. When the device has volume control, a media session in remote playback mode sends
 * system volume changes to it on a 0 to 25 scale. The static connectedDevice, playState and
 * currentMedia are shared with the callback and poll classes, and onDestroy undoes the setup, asks
 * the device to stop and then disconnects it.
 */
package net.cyravio.free.cast;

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

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.google.firebase.heartbeatinfo.NewerApis;

import java.util.Timer;
import java.util.TimerTask;

import net.cyravio.free.R;
import net.cyravio.free.ui.StartupActivity;

public class CastCommunicationService extends Service {
    /**
     * Handles the notification's play/pause button. The action taken depends on the last known
     * playState; any other state is ignored.
     */
    public final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Presses are ignored when no device is connected or it has no media control, so a
            // button left over on the notification does nothing.
            if (connectedDevice != null && connectedDevice.isConnected()) {
                MediaControl mediaControl = connectedDevice.getCapability(MediaControl.class);

                if (mediaControl != null) {
                    switch (playState) {
                        // Play goes out with no listener, so playState stays -1 and the button
                        // keeps showing play.
                        case -1: //Play state not supported
                            if (connectedDevice.hasCapability("MediaControl.Play")) {
                                mediaControl.play(null);
                            }
                            break;

                        case 2: //Playing
                            if (connectedDevice.hasCapability("MediaControl.Pause")) {
                                mediaControl.pause(new ResponseListener<Object>() {

                                    @Override
                                    public void onError(ServiceCommandError error) { }

                                    @Override
                                    public void onSuccess(Object object) {
                                        // The state is set on success instead of waiting up to
                                        // 2500 ms for the next poll or push, so the button turns
                                        // to play at once; the check skips a redraw when a push
                                        // got there first.
                                        if (playState != 3) {
                                            playState = 3;
                                            updateNotification();
                                        }
                                    }

                                });
                            }
                            break;

                        case 3: //Paused
                            if (connectedDevice.hasCapability("MediaControl.Play")) {
                                mediaControl.play(new ResponseListener<Object>() {
                                    @Override
                                    public void onError(ServiceCommandError error) { }

                                    @Override
                                    public void onSuccess(Object object) {
                                        // Mirrors the pause case: once play succeeds the state
                                        // becomes 2 and the notification shows pause.
                                        if (playState != 2) {
                                            playState = 2;
                                            updateNotification();
                                        }
                                    }

                                });
                            }
                            break;
                    }
                }
            }
        }
    };

    /**
     * Bound to the notification's stop button in onStartCommand.
     */
    public final StopAllReceiver stopReceiver = new StopAllReceiver();

    /**
     * True when no getMediaInfo request is pending; the media-info poll sets it false before
     * asking and the listener sets it back on success or error, so slow replies never pile up.
     */
    public boolean mediaInfoIdle = true;
    /**
     * The same guard for getPlayState requests, set false by PlayStatePollTask and back to true by
     * PlayStateCallback.
     */
    public boolean playStateIdle = true;
    /**
     * Level on the provider's 0 to 25 scale; the device is sent volumeLevel / 25f, so 10 becomes
     * 0.4.
     */
    public int volumeLevel = 0;

    public MediaSessionCompat mediaSession = null;

    public PowerManager.WakeLock wakeLock = null;
    public WifiManager.WifiLock wifiLock = null;

    public ServiceSubscription<MediaPlayer.MediaInfoListener> mediaInfoSubscription = null;
    public ServiceSubscription<MediaControl.PlayStateListener> playStateSubscription = null;
    public ServiceSubscription<VolumeControl.VolumeListener> volumeSubscription = null;

    /**
     * A timer field is set to null when its timer is cancelled, and onStartCommand creates a new
     * one when it finds null.
     */
    public Timer mediaInfoTimer = new Timer();
    public Timer playStateTimer = new Timer();

    /**
     * Static so the callback and poll classes can read and clear the session without holding the
     * service instance.
     */
    public static ConnectableDevice connectedDevice;
    public static int playState; //-1 when play state is not supported, otherwise the ordinal of MediaControl.PlayStateStatus
    public static MediaInfo currentMedia;

    @Override
    public IBinder onBind(Intent arg0) { return null; }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Timers go first so no poll fires during teardown and calls stopService or
        // updateNotification on a service being destroyed.
        if(mediaInfoTimer != null) {
            mediaInfoTimer.cancel();
            mediaInfoTimer.purge();
            mediaInfoTimer = null;
        }

        if(playStateTimer != null) {
            playStateTimer.cancel();
            playStateTimer.purge();
            playStateTimer = null;
        }

        // Unsubscribing keeps device pushes from writing shared state after the service is gone.
        if (mediaInfoSubscription != null) {
            mediaInfoSubscription.unsubscribe();
            mediaInfoSubscription = null;
        }

        if (playStateSubscription != null) {
            playStateSubscription.unsubscribe();
            playStateSubscription = null;
        }

        if (volumeSubscription != null) {
            volumeSubscription.unsubscribe();
            volumeSubscription = null;
        }

        // The session is deactivated and released so it no longer takes volume changes.
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }

        // A connected device with Stop support is told to stop first; disconnectDevice runs from
        // the listener on either outcome, so disconnecting waits for the stop reply.
        if (connectedDevice != null && connectedDevice.isConnected()) {
            MediaControl mediaControl = connectedDevice.getCapability(MediaControl.class);
            if (mediaControl != null && connectedDevice.hasCapability("MediaControl.Stop")) {
                mediaControl.stop(new ResponseListener<Object>() {
                    @Override
                    public void onError(ServiceCommandError error) {
                        disconnectDevice();
                    }

                    @Override
                    public void onSuccess(Object object) {
                        disconnectDevice();
                    }
                });
            } else {
                disconnectDevice();
            }
        } else if (connectedDevice != null) {
            connectedDevice.disconnect();
            connectedDevice = null;
            playState = 0;
        }

        // The wake lock would otherwise last until its 24 hour timeout, and the Wi-Fi lock has no
        // timeout at all.
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        // Removes the receivers registered in onStartCommand so button broadcasts no longer reach
        // this instance.
        unregisterReceiver(controlReceiver);
        unregisterReceiver(stopReceiver);

        // Passing true also removes the notification.
        stopForeground(true);
    }

    /**
     * Sends Back on the device, when it is supported, before disconnecting. Every path ends with
     * connectedDevice set to null and playState set to 0.
     */
    public static void disconnectDevice() {
        if (connectedDevice != null && connectedDevice.isConnected()) {
            KeyControl keyControl = connectedDevice.getCapability(KeyControl.class);
            if (keyControl != null && connectedDevice.hasCapability("KeyControl.Back")) {
                keyControl.back(new ResponseListener<Object>() {

                    @Override
                    public void onSuccess(Object object) {
                        // The null check covers a reply that arrives after another path has
                        // already disconnected and cleared the device.
                        if (connectedDevice != null) {
                            connectedDevice.disconnect();
                            connectedDevice = null;
                            playState = 0;
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        if (connectedDevice != null) {
                            connectedDevice.disconnect();
                            connectedDevice = null;
                            playState = 0;
                        }
                    }

                });
            } else {
                // A device without Back support is disconnected at once.
                connectedDevice.disconnect();
                connectedDevice = null;
                playState = 0;
            }
        } else if (connectedDevice != null) {
            connectedDevice.disconnect();
            connectedDevice = null;
            playState = 0;
        }
    }

    /**
     * Rebuilds the whole notification and reposts it through startForeground. This keeps the
     * service in the foreground and reflects the current playState.
     */
    public final void updateNotification() {
        // A fresh RemoteViews of the aidum layout is built each time, so no button state from an
        // earlier post carries over.
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.aidum);
        // Both broadcasts use request code 0 but differ by action, so they stay separate
        // PendingIntents; FLAG_UPDATE_CURRENT refreshes one that already exists.
        PendingIntent controlButtonIntent = PendingIntent.getBroadcast(
                this, 0, new Intent(getPackageName() + ".receiver.castCommunicationService.controlButton"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        PendingIntent stopButtonIntent = PendingIntent.getBroadcast(
                this, 0, new Intent(getPackageName() + ".receiver.castCommunicationService.stopButton"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        views.setOnClickPendingIntent(R.id.controlButton, controlButtonIntent);
        views.setOnClickPendingIntent(R.id.stopButton, stopButtonIntent);
        // Maps playState to the button: -1, 3 and 4 show play, 2 shows pause, and 0, 1 and 5 hide
        // it, while any other value keeps the layout's default. For example a paused device (3)
        // gets a play arrow, and the receiver turns its press into play.
        switch (playState) {
            case -1:
            case 3:
            case 4:
                views.setImageViewResource(R.id.controlButton, R.drawable.baseline_play_arrow_24);
                views.setViewVisibility(R.id.controlButton, View.VISIBLE);
                break;
            case 2:
                views.setImageViewResource(R.id.controlButton, R.drawable.baseline_pause_24);
                views.setViewVisibility(R.id.controlButton, View.VISIBLE);
                break;
            case 5:
            case 0:
            case 1:
                views.setViewVisibility(R.id.controlButton, View.GONE);
                break;
        }
        // Falls back to "Unknown" when there is no device or it has no friendly name.
        views.setTextViewText(R.id.notificationContent, getString(R.string.connectsdk_notification_connected, connectedDevice != null && connectedDevice.getFriendlyName() != null ? connectedDevice.getFriendlyName() : "Unknown"));

        Intent intent = new Intent(this, StartupActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String notificationChannelId = "castCommunicationService";
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, notificationChannelId)
                        .setContent(views)
                        .setContentIntent(contentIntent)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setSmallIcon(R.drawable.baseline_cast_connected_24)
                        .setWhen(System.currentTimeMillis());
        // Channels exist from Android 8; creating one that already exists does not add a second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = NewerApis.castCommunicationChannel();
            notificationManager.createNotificationChannel(notificationChannel);
        }
        final Notification notification = builder.build();
        // FLAG_NO_CLEAR stops the user from clearing the notification while the session lasts.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // Reposting under the same id 100 replaces the notification shown and keeps the service in
        // the foreground after every state change.
        startForeground(100, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground is reached before any of the rest of the setup.
        updateNotification();

        IntentFilter controlFilter = new IntentFilter();
        controlFilter.addAction(getPackageName() + ".receiver.castCommunicationService.controlButton");
        // From Android 13 the receivers are registered through a helper; older versions use the
        // plain registerReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NewerApis.registerReceiver(this, controlReceiver, controlFilter);
        } else {
            registerReceiver(controlReceiver, controlFilter);
        }

        IntentFilter stopFilter = new IntentFilter();
        stopFilter.addAction(getPackageName() + ".receiver.castCommunicationService.stopButton");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NewerApis.registerReceiver(this, stopReceiver, stopFilter);
        } else {
            registerReceiver(stopReceiver, stopFilter);
        }

        // A repeated start command sets up the locks, subscriptions and media session again, so
        // each one it replaces is released first.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        // The timeout is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, if nothing releases the
        // lock first.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myApp:castCommunicationServiceWakeLock");
        wakeLock.setReferenceCounted(true);
        wakeLock.acquire(24 * 60 * 60 * 1000L);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "castCommunicationServiceWifiLock");
        wifiLock.setReferenceCounted(true);
        wifiLock.acquire();

        // Without a connected device only the notification, receivers and locks are set up; no
        // polling, subscriptions or media session start.
        if (connectedDevice != null && connectedDevice.isConnected()) {
            MediaControl mediaControl = connectedDevice.getCapability(MediaControl.class);

            if (mediaControl != null && connectedDevice.hasCapability("MediaControl.PlayState.Subscribe")) {
                if (playStateSubscription != null) playStateSubscription.unsubscribe();
                playStateSubscription = mediaControl.subscribePlayState(new MediaControl.PlayStateListener() {

                    @Override
                    public void onError(ServiceCommandError error) { }

                    @Override
                    public void onSuccess(MediaControl.PlayStateStatus object) {
                        // The subscription and the poll timer both feed playState. Comparing
                        // ordinals before updating avoids redundant notification redraws.
                        if (playState != object.ordinal()) {
                            playState = object.ordinal();
                            updateNotification();
                        }
                    }

                });
            }
            // The poll starts after 500 ms and repeats every 2500 ms. It keeps running alongside
            // the subscription, for devices whose push updates are unreliable. A poll that gave up
            // has dropped its timer, so a later start command makes a new one.
            if (playStateTimer == null) playStateTimer = new Timer();
            playStateTimer.schedule(new PlayStatePollTask(this), 500, 2500);

            MediaPlayer mediaPlayer = connectedDevice.getCapability(MediaPlayer.class);

            // currentMedia can be written both by this subscription through MediaInfoCallback and
            // by the poll below.
            if (mediaPlayer != null && connectedDevice.hasCapability("MediaPlayer.MediaInfo.Subscribe")) {
                if (mediaInfoSubscription != null) mediaInfoSubscription.unsubscribe();
                mediaInfoSubscription = mediaPlayer.subscribeMediaInfo(new MediaInfoCallback());
            }

            if (mediaInfoTimer == null) mediaInfoTimer = new Timer();
            mediaInfoTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (connectedDevice != null && connectedDevice.isConnected()) {
                        MediaPlayer mediaPlayer = connectedDevice.getCapability(MediaPlayer.class);
                        if (mediaPlayer != null && connectedDevice.hasCapability("MediaPlayer.MediaInfo.Get")) {
                            // Skips the tick while an earlier request is still unanswered.
                            if (mediaInfoIdle) {
                                mediaInfoIdle = false;
                                mediaPlayer.getMediaInfo(new MediaPlayer.MediaInfoListener() {
                                    @Override
                                    public void onSuccess(MediaInfo object) {
                                        mediaInfoIdle = true;
                                        currentMedia = object;
                                    }

                                    @Override
                                    public void onError(ServiceCommandError error) {
                                        mediaInfoIdle = true;
                                    }
                                });
                            }
                        } else {
                            // Without MediaInfo.Get the poll clears currentMedia and cancels its
                            // own timer; nulling the field lets a later start command make a new
                            // one.
                            currentMedia = null;
                            mediaInfoTimer.cancel();
                            mediaInfoTimer.purge();
                            mediaInfoTimer = null;
                        }
                    } else {
                        // A lost device stops the whole service, whose onDestroy then releases
                        // everything.
                        Intent serviceIntent = new Intent(CastCommunicationService.this, CastCommunicationService.class);
                        stopService(serviceIntent);
                    }
                }
            }, 500, 2500);

            VolumeControl volumeControl = connectedDevice.getCapability(VolumeControl.class);
            if (volumeControl != null) {
                // Absolute volume control with a maximum of 25 and a starting value of 3.
                VolumeProviderCompat volumeProvider = new  VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, 25, 3) {
                    @Override
                    public void onAdjustVolume(int direction) {
                        // Each press moves the level one step, kept within 0 to 25; at 25 an up
                        // press still resends 25, while direction 0 sends nothing.
                        if (direction > 0) {
                            if (volumeLevel < 25) {
                                volumeLevel = volumeLevel + 1;
                            }
                        } else if (direction < 0) {
                            if (volumeLevel > 0) {
                                volumeLevel = volumeLevel - 1;
                            }
                        }
                        if (direction != 0) {
                            if (connectedDevice != null && connectedDevice.isConnected()) {
                                VolumeControl volumeControl = connectedDevice.getCapability(VolumeControl.class);
                                if (volumeControl != null && connectedDevice.hasCapability("VolumeControl.Set")) {
                                    // The provider's shown level is updated before the device
                                    // command, which has no listener, so a failed set is not
                                    // reflected back.
                                    setCurrentVolume(volumeLevel);
                                    volumeControl.setVolume(volumeLevel / 25f, null);
                                }
                            }
                        }
                    }

                    @Override
                    public void onSetVolumeTo(int volume) {
                        // The level from the system slider is taken as given and sent as volume /
                        // 25f, so 5 becomes 0.2.
                        super.onSetVolumeTo(volume);
                        volumeLevel = volume;
                        if (connectedDevice != null && connectedDevice.isConnected()) {
                            VolumeControl volumeControl = connectedDevice.getCapability(VolumeControl.class);
                            if (volumeControl != null && connectedDevice.hasCapability("VolumeControl.Set")) {
                                setCurrentVolume(volumeLevel);
                                volumeControl.setVolume(volumeLevel / 25f, null);
                            }
                        }
                    }
                };

                // The tracked level starts where the provider shows it, until the device tells its
                // own volume.
                volumeLevel = volumeProvider.getCurrentVolume();

                // On a repeated start the old session is released before a new one replaces it.
                if (mediaSession != null) mediaSession.release();
                mediaSession = new MediaSessionCompat(this, "CastCommunicationService");
                // The session is marked playing at position 0 and speed 0, and setPlaybackToRemote
                // hands its volume to volumeProvider instead of the phone's own streams.
                PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_PLAYING, 0, 0, SystemClock.elapsedRealtime())
                        .build();
                mediaSession.setPlaybackState(state);
                mediaSession.setPlaybackToRemote(volumeProvider);
                mediaSession.setActive(true);

                VolumeControl.VolumeListener volumeListener = new VolumeControl.VolumeListener() {
                    @Override
                    public void onSuccess(Float object) {
                        // Device volume from 0 to 1 is scaled and truncated: 0.37 gives 9.25,
                        // stored as 9. Only a change is pushed to the provider, so the volume
                        // shown matches the device.
                        int newVolume = (int) (object * 25);
                        if (volumeLevel != newVolume) {
                            volumeLevel = newVolume;
                            volumeProvider.setCurrentVolume(volumeLevel);
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                    }
                };

                // The same listener serves the one-off read and the subscription.
                if (connectedDevice.hasCapability("VolumeControl.Get")) {
                    volumeControl.getVolume(volumeListener);
                }

                if (connectedDevice.hasCapability("VolumeControl.Subscribe")) {
                    if (volumeSubscription != null) volumeSubscription.unsubscribe();
                    volumeSubscription = volumeControl.subscribeVolume(volumeListener);
                }
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it; the
        // session only comes back through a new start.
        return START_NOT_STICKY;
    }
}
