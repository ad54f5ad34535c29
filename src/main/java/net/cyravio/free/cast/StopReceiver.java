/*
 * Receives the notification's Stop broadcast and stops HlsRecordService, whose onDestroy ends the
 * recording.
 */
package net.cyravio.free.cast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class StopReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        /* Tıkladığı zaman hlsRecordService servisini durdur */
        context.stopService(new Intent(context, HlsRecordService.class));
    }
}
