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
public final class b_2 {
    public static NotificationChannel a() { return new NotificationChannel("backgroundPlayer", "Background Player", NotificationManager.IMPORTANCE_MIN); }
    public static NotificationChannel u() { return new NotificationChannel("popupPlayer", "Popup Player", NotificationManager.IMPORTANCE_MIN); }
    public static NotificationChannel x() { return new NotificationChannel("localMediaService", "Local Media Service", NotificationManager.IMPORTANCE_MIN); }
    public static NotificationChannel y() { return new NotificationChannel("proxyService", "Proxy Service", NotificationManager.IMPORTANCE_MIN); }
    public static NotificationChannel createNotificationChannel() { return new NotificationChannel("castCommunicationService", "Cast Communication Service", NotificationManager.IMPORTANCE_MIN); }
    public static NotificationChannel FFmpegChannel() { return new NotificationChannel("ffmpegTranscodeService", "FFmpeg Transcode Service", NotificationManager.IMPORTANCE_MIN); }
    public static NotificationChannel fileDownloadChannel() { return new NotificationChannel("fileDownloadService", "File Download Service", NotificationManager.IMPORTANCE_MIN); }
    public static NotificationChannel createChannel() { return new NotificationChannel("hlsRecordService", "HLS Record Service", NotificationManager.IMPORTANCE_MIN); }
    public static NotificationChannel playbackServiceChannel() { return new NotificationChannel("playbackService", "Playback Service", NotificationManager.IMPORTANCE_MIN); }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) { context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED); }
    public static void j(Context context, BroadcastReceiver receiver, IntentFilter filter) { registerReceiver(context, receiver, filter); }
    public static void n(Context context, BroadcastReceiver receiver, IntentFilter filter) { registerReceiver(context, receiver, filter); }
    public static void o(Context context, BroadcastReceiver receiver, IntentFilter filter) { registerReceiver(context, receiver, filter); }
    public static void q(Context context, BroadcastReceiver receiver, IntentFilter filter) { registerReceiver(context, receiver, filter); }
    public static void r(Context context, BroadcastReceiver receiver, IntentFilter filter) { registerReceiver(context, receiver, filter); }
    public static void s(Context context, BroadcastReceiver receiver, IntentFilter filter) { registerReceiver(context, receiver, filter); }

    public static void i(Context context, Intent intent) { context.startForegroundService(intent); }

    public static void m(TextView textView) { textView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD); }
}
