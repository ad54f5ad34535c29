package net.cyravio.free.playertype;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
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
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import iptv.app.core.media.MediaPlaybackStarter;
import iptv.app.core.media.StreamUrlHolder;
import iptv.app.core.handlers.UrlRefreshTask;
import iptv.app.core.handlers.ControlPositionListener;
import iptv.app.core.handlers.PlayerPositionListener;

import java.util.Timer;
import java.util.TimerTask;

import net.cyravio.free.R;
import net.cyravio.free.service.CastCommunicationService;

public class BackgroundPlayer extends Service {

    /**
     * Read from the start intent on each start. mediaNo and mediaName go into both status
     * broadcasts; the rest go to MediaPlaybackStarter, both at start and when an ended stream is
     * restarted.
     */
    public String mediaNo, mediaUrl, mediaType, headers, userAgent;

    /**
     * Static, so it keeps the last started name after the service is destroyed, and it is null
     * when the MediaName extra is absent.
     */
    public static String mediaName = "";

    /**
     * Replaced on each start; the player listener, the phone-state receiver and the main-thread
     * pause task all read this field, so they act on whichever player is current.
     */
    public SimpleExoPlayer player;

    /**
     * Static; set to the app name on each start and sent as FullTitle in the "started" broadcast,
     * while the "stopped" broadcast sends an empty FullTitle instead.
     */
    public static String fullTitle = "";

    public Notification notification;
    public NotificationCompat.Builder notificationBuilder;

    /**
     * Listens for the package's BackgroundPlayerStop action, the same action the notification's
     * PendingIntent broadcasts, so a tap on the notification stops the service and runs onDestroy.
     */
    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            context.stopService(new Intent(context, BackgroundPlayer.class));
        }
    };

    /**
     * Ordinal of the cast device's latest play state, written by the one-shot getPlayState reply
     * and by the subscription; -1 matches no case in the timer's switch, so ticks before the first
     * reply do nothing.
     */
    public int playState = -1;
    /**
     * Held so the subscription can be ended on a repeated start and in onDestroy.
     */
    public ServiceSubscription playStateSubscription;
    /**
     * Both timers are cancelled in onDestroy; a cancelled Timer cannot be scheduled again, so a
     * repeated start replaces them.
     */
    public Timer positionTimer = new Timer(), urlTimer = new Timer();
    /**
     * playbackStarted turns true at STATE_READY and is cleared before each release, so the pause
     * task only touches a player that is ready and not released; when resumePending is true, the
     * next pause tick resets it instead of pausing.
     */
    public boolean playbackStarted = false, resumePending = false, resumeAllowed = false;

    @Override
    public IBinder onBind(Intent intent) {

        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {

        // With a null intent nothing is set up and only START_NOT_STICKY is returned.
        if (intent != null) {

            mediaNo = intent.getStringExtra("MediaNo");
            mediaName = intent.getStringExtra("MediaName");
            mediaUrl = intent.getStringExtra("MediaUrl");
            mediaType = intent.getStringExtra("MediaType");
            headers = intent.getStringExtra("Headers");
            userAgent = intent.getStringExtra("UserAgent");
            String autoStart = intent.getStringExtra("AutoStart");

            // Missing flag extras become "false", so the headSet.equals call further down never
            // runs on null.
            if (autoStart == null) autoStart = "false";

            String headSet = intent.getStringExtra("HeadSet");

            if (headSet == null) headSet = "false";

            fullTitle = getString(R.string.app_name);

            // Uses the same action as the "stopped" broadcast in onDestroy, so listeners can pair
            // the two by MediaNo.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getPackageName() + ".receiver.backgroundPlayerStatus");
            broadcastIntent.putExtra("MediaNo", mediaNo);
            broadcastIntent.putExtra("MediaName", mediaName);
            broadcastIntent.putExtra("FullTitle", fullTitle);
            broadcastIntent.putExtra("Status", "started");
            sendBroadcast(broadcastIntent);

            Intent stopIntent = new Intent(getPackageName() + ".receiver.BackgroundPlayerStop");
            // Request code 0 with FLAG_UPDATE_CURRENT means a repeated start reuses the same
            // PendingIntent rather than adding a second one.
            PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder = new NotificationCompat.Builder(this, "BackgroundPlayer");
            notificationBuilder.setTicker(getString(R.string.playerservice_Ticker));
            notificationBuilder.setContentTitle(mediaName);
            notificationBuilder.setContentText(getString(R.string.playerservice_ContentText));
            notificationBuilder.setSmallIcon(R.drawable.baseline_audiotrack_white_24);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setGroupSummary(true);
            notificationBuilder.setWhen(System.currentTimeMillis());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }

            // From API 26 a notification must name an existing channel; this id matches the
            // builder's "BackgroundPlayer", and IMPORTANCE_MIN keeps it quiet and low in the
            // shade.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = new NotificationChannel("BackgroundPlayer", "Background Player", NotificationManager.IMPORTANCE_MIN);

                if (notificationManager != null) {

                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }

            notification = notificationBuilder.build();
            // FLAG_NO_CLEAR keeps the notification from being cleared by the user, so stopping
            // goes through its tap and the stop broadcast.
            notification.flags |= Notification.FLAG_NO_CLEAR;

            // Id 1 differs from the id 2 used by PopupPlayer, so both services can show their
            // notifications at once.
            startForeground(1, notification);

            // The adaptive track selector picks track quality from the bandwidth the meter
            // measures; a fresh chain is made for each new player.
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            TrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);

            // A repeated start replaces the stream, so the earlier player, cast subscription and
            // timer tasks are ended first, as in onDestroy.
            if (player != null) {

                playbackStarted = false;

                player.stop();
                player.release();

                if (playStateSubscription != null) {

                    playStateSubscription.unsubscribe();
                    playStateSubscription = null;
                }

                positionTimer.cancel();
                positionTimer = new Timer();
                urlTimer.cancel();
                urlTimer = new Timer();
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

                    // Only ENDED and READY act here; BUFFERING and IDLE are ignored.
                    switch (playbackState) {

                        case Player.STATE_BUFFERING:
                            break;

                        case Player.STATE_ENDED:

                            String fileName = URLUtil.guessFileName(mediaUrl, null, null);

                            if (fileName.endsWith(".bin") || fileName.endsWith(".ts")) {

                                // Passes "true" as autoStart whatever the AutoStart extra was, so
                                // an ended stream of this kind plays again at once.
                                MediaPlaybackStarter.start(BackgroundPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");

                            } else {

                                stopService(new Intent(BackgroundPlayer.this, BackgroundPlayer.class));
                            }

                            break;

                        case Player.STATE_IDLE:
                            break;

                        case Player.STATE_READY:

                            // Stays true until the next release clears it.
                            playbackStarted = true;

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

                    // Any playback error ends the whole service, which runs onDestroy and sends
                    // the "stopped" broadcast.
                    stopService(new Intent(BackgroundPlayer.this, BackgroundPlayer.class));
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

            // The listener is already attached, so state changes from this first start reach it;
            // autoStart comes from the extra here.
            MediaPlaybackStarter.start(this, player, mediaUrl, mediaType, headers, userAgent, autoStart);

            if ((CastCommunicationService.connectedDevice != null) && (CastCommunicationService.connectedDevice.isConnected()) && (headSet.equals("true"))) {

                // When the device has no media-control capability, neither the position timer nor
                // the URL refresh timer is scheduled, because the else-if below is skipped.
                final MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);

                if (mediaControl != null) {

                    // The one-shot query fills playState at once; the subscription then rewrites
                    // it on each change.
                    mediaControl.getPlayState(new MediaControl.PlayStateListener() {

                        @Override
                        public void onSuccess(MediaControl.PlayStateStatus playStateStatus) {

                            playState = playStateStatus.ordinal();
                        }

                        @Override
                        public void onError(ServiceCommandError error) {

                        }
                    });

                    playStateSubscription = mediaControl.subscribePlayState(new MediaControl.PlayStateListener() {

                        @Override
                        public void onSuccess(MediaControl.PlayStateStatus playStateStatus) {

                            playState = playStateStatus.ordinal();
                        }

                        @Override
                        public void onError(ServiceCommandError error) {

                        }
                    });

                    // Follow the cast device's play state every second
                    positionTimer.schedule(new TimerTask() {

                        @Override
                        public void run() {

                            // run() executes on the Timer's own thread: ordinal 2 asks the device
                            // for its position through ControlPositionListener, 3 posts a pause to
                            // the main thread, 4 asks through PlayerPositionListener, and -1 or
                            // any other value does nothing.
                            switch (playState) {

                                case 2:

                                    mediaControl.getPosition(new ControlPositionListener(BackgroundPlayer.this, mediaControl));

                                    break;

                                case 3:

                                    // The player belongs to the main thread, so the pause runs
                                    // there; onDestroy clears playbackStarted before release, so
                                    // a tick queued behind it does nothing.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                                        @Override
                                        public void run() {

                                            // Each tick that finds resumePending set skips one
                                            // pause and resets the flag.
                                            if (!resumePending) {

                                                // Checking getPlayWhenReady keeps the one-second
                                                // ticks from pausing a player that is already
                                                // paused.
                                                if ((playbackStarted) && (player.getPlayWhenReady())) {

                                                    player.setPlayWhenReady(false);
                                                }

                                            } else {

                                                resumePending = false;
                                            }
                                        }
                                    });

                                    break;


                                case 4:

                                    mediaControl.getPosition(new PlayerPositionListener(BackgroundPlayer.this));

                                    break;

                                default:
                                    break;
                            }
                        }
                    }, 1000, 1000);
                }

            } else if ((URLUtil.isValidUrl(mediaUrl)) && (URLUtil.isHttpUrl(mediaUrl)) && (Patterns.WEB_URL.matcher(mediaUrl).matches())) {

                StreamUrlHolder streamUrlHolder = new StreamUrlHolder(mediaUrl);

                // First refresh runs at once, then every 10 seconds until urlTimer is cancelled in
                // onDestroy or by a repeated start.
                urlTimer.schedule(new UrlRefreshTask(this, streamUrlHolder), 0, 10000);
            }

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getPackageName() + ".receiver.BackgroundPlayerStop");

            registerReceiver(stopReceiver, intentFilter);

            IntentFilter intentFilterPhoneState = new IntentFilter();
            // The platform delivers this broadcast only when the app holds the READ_PHONE_STATE
            // permission.
            intentFilterPhoneState.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

            registerReceiver(phoneStateReceiver, intentFilterPhoneState);
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated until it is
        // started again.
        return START_NOT_STICKY;
    }

    /**
     * Static and shared by every BackgroundPlayer instance, separate from PopupPlayer's field of
     * the same name; it drops repeated broadcasts of one state, so RINGING, RINGING, OFFHOOK, IDLE
     * pauses once, skips the second RINGING, pauses again and then resumes.
     */
    public static String lastPhoneState = null;

    public BroadcastReceiver phoneStateReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent) {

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

    @Override
    public void onDestroy() {

        super.onDestroy();

        if (player != null) {

            // Cleared before release, so a pause task still queued on the main thread finds it
            // false and leaves the player alone.
            playbackStarted = false;

            player.stop();
            player.release();
        }

        if (positionTimer != null) {

            positionTimer.cancel();
            positionTimer = null;
        }

        if (urlTimer != null) {

            urlTimer.cancel();
            urlTimer = null;
        }

        // The subscription is ended here, but the field itself is not set to null.
        if (playStateSubscription != null) {

            playStateSubscription.unsubscribe();
        }

        // "" matches no real phone state, so the first call-state broadcast after a later start is
        // acted on even if it repeats the last one seen.
        if ((lastPhoneState != null) && (!lastPhoneState.equals("")))
        {
            lastPhoneState = "";
        }

        try
        {
            // Each unregister has its own try/catch, so a failure on the first still lets the
            // second receiver be removed.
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

        // Announces the stop with the same MediaNo and MediaName as the start broadcast and an
        // empty FullTitle.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPackageName() + ".receiver.backgroundPlayerStatus");
        broadcastIntent.putExtra("MediaNo", mediaNo);
        broadcastIntent.putExtra("MediaName", mediaName);
        broadcastIntent.putExtra("FullTitle", "");
        broadcastIntent.putExtra("Status", "stopped");
        sendBroadcast(broadcastIntent);
    }
}
