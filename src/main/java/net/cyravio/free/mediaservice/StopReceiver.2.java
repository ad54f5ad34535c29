package net.cyravio.free.mediaservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the Stop action from the popup notification by stopping PopupPlayerService.
 */
public final class StopReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        context.stopService(new Intent(context, PopupPlayerService.class));
    }
}
