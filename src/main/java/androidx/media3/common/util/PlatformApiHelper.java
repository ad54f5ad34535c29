/*
 * Static wrappers, each around a single platform call: notification channels with fixed IDs,
 * broadcast receiver registration with explicit flags, audio-focus requests, one-shot vibration, a
 * job storage constraint and canvas clipping. Each method forwards its arguments, adding a fixed
 * channel ID, importance or flag where the caller gives none.
 */
package androidx.media3.common.util;

import android.app.NotificationChannel;
import android.app.job.JobInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.VibrationEffect;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;

public final class PlatformApiHelper {
    public static NotificationChannel createAvailabilityChannel(String str) {
        // Importance 4 is NotificationManager.IMPORTANCE_HIGH.
        return new NotificationChannel("com.google.android.gms.availability", str, 4);
    }

    public static NotificationChannel createOfflineNotificationChannel(int i) {
        return new NotificationChannel("offline_notification_channel", "AdMob Offline Notifications", i);
    }

    public static NotificationChannel createCastDisplayChannel(String str) {
        // Importance 2 is NotificationManager.IMPORTANCE_LOW, so notifications on this channel
        // make no sound.
        return new NotificationChannel("cast_remote_display_local_service", str, 2);
    }

    public static Intent registerReceiverAndGetIntent(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Flag 4 is Context.RECEIVER_NOT_EXPORTED, so other apps cannot send broadcasts to this
        // receiver. The returned Intent is the current sticky broadcast matching the filter, or
        // null.
        return context.registerReceiver(receiver, filter, 4);
    }

    public static Intent registerStickyReceiver(Context context, IntentFilter filter) {
        // With a null receiver nothing is registered, and the call only returns the current sticky
        // Intent for the filter, or null.
        return context.registerReceiver(null, filter, 4);
    }

    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(AudioFocusRequest audioFocusRequest) {
        return new AudioFocusRequest.Builder(audioFocusRequest);
    }

    public static VibrationEffect createOneShotVibration(long milliseconds) {
        // Amplitude -1 is VibrationEffect.DEFAULT_AMPLITUDE, which leaves the strength to the
        // device.
        return VibrationEffect.createOneShot(milliseconds, -1);
    }

    public static void setStorageNotLowRequired(JobInfo.Builder builder, boolean z) {
        builder.setRequiresStorageNotLow(z);
    }

    public static void registerNotExportedReceiver(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        context.registerReceiver(broadcastReceiver, intentFilter, 4);
    }

    public static void registerReceiverWithFlags(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // Unlike the other register methods, this one lets the caller choose the export flags.
        context.registerReceiver(receiver, filter, flags);
    }

    public static void clipOutRegion(Canvas canvas, RectF rectF) {
        canvas.clipOutRect(rectF);
    }

    public static void abandonAudioFocus(AudioManager audioManager, AudioFocusRequest request) {
        audioManager.abandonAudioFocusRequest(request);
    }

    public static void registerCastServiceReceiver(CastRemoteDisplayLocalService service, BroadcastReceiver receiver, IntentFilter filter) {
        service.registerReceiver(receiver, filter, 4);
    }
}
