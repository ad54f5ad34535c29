/*
 * Holds stateless one-line wrappers for platform calls. The channel factories each build a
 * NotificationChannel with a fixed id, a visible name and minimum importance. The other three
 * methods forward to a single Context or TextView call. No method checks Build.VERSION itself.
 */
package com.google.firebase.heartbeatinfo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Layout;
import android.widget.TextView;

/**
 * Calls of newer Android APIs, kept out of their callers: the services' notification channels
 * (callers check for API 26), receivers registered as not exported (API 33), starting a
 * foreground service (API 26) and justified text (API 26).
 */
public final class NewerApis {
    /**
     * On API 26 and later a notification shows only when it is posted to a channel id that has
     * been created, so each service's notification must use the id given here. IMPORTANCE_MIN
     * keeps these notifications silent and out of the status bar.
     */
    public static NotificationChannel backgroundPlayerChannel() { return new NotificationChannel("backgroundPlayer", "Background Player", NotificationManager.IMPORTANCE_MIN); }
    public static NotificationChannel popupPlayerChannel() { return new NotificationChannel("popupPlayer", "Popup Player", NotificationManager.IMPORTANCE_MIN); }
    public static NotificationChannel localMediaServiceChannel() { return new NotificationChannel("localMediaService", "Local Media Service", NotificationManager.IMPORTANCE_MIN); }
    public static NotificationChannel proxyServiceChannel() { return new NotificationChannel("proxyService", "Proxy Service", NotificationManager.IMPORTANCE_MIN); }
    public static NotificationChannel castCommunicationChannel() { return new NotificationChannel("castCommunicationService", "Cast Communication Service", NotificationManager.IMPORTANCE_MIN); }
    public static NotificationChannel ffmpegTranscodeChannel() { return new NotificationChannel("ffmpegTranscodeService", "FFmpeg Transcode Service", NotificationManager.IMPORTANCE_MIN); }
    public static NotificationChannel fileDownloadChannel() { return new NotificationChannel("fileDownloadService", "File Download Service", NotificationManager.IMPORTANCE_MIN); }
    public static NotificationChannel hlsRecordChannel() { return new NotificationChannel("hlsRecordService", "HLS Record Service", NotificationManager.IMPORTANCE_MIN); }
    public static NotificationChannel playbackServiceChannel() { return new NotificationChannel("playbackService", "Playback Service", NotificationManager.IMPORTANCE_MIN); }

    /**
     * RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching the receiver. This flags
     * overload exists from API 26, but the flag itself exists only from API 33.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) { context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED); }

    /**
     * The service started this way has to call startForeground soon after it starts, or the system
     * stops it with an error.
     */
    public static void startForegroundService(Context context, Intent intent) { context.startForegroundService(intent); }

    /**
     * Inter-word justification widens the spaces so that every line but the last fills the view's
     * width.
     */
    public static void justifyText(TextView textView) { textView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD); }
}
