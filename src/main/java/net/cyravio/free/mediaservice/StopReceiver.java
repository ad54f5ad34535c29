/*
 * Stops BackgroundPlayerService on any broadcast it receives; the service registers it for its
 * notification's Stop action.
 */
package net.cyravio.free.mediaservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class StopReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        context.stopService(new Intent(context, BackgroundPlayerService.class));
    }
}
