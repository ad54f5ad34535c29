/*
 * Answers the notification's stop broadcast by stopping this cast service and four other services
 * of the app in a fixed order. stopService on a service that is not running only returns false, so
 * each call is made without checking first.
 */
package net.cyravio.free.cast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class StopAllReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, CastCommunicationService.class);
        context.stopService(serviceIntent);
        serviceIntent = new Intent(context, FfmpegTranscodeService.class);
        context.stopService(serviceIntent);
        serviceIntent = new Intent(context, LocalMediaService.class);
        context.stopService(serviceIntent);
        serviceIntent = new Intent(context, ProxyService.class);
        context.stopService(serviceIntent);
        serviceIntent = new Intent(context, PlaybackService.class);
        context.stopService(serviceIntent);
    }
}
