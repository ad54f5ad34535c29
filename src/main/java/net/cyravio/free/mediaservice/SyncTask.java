/*
 * Timer task, scheduled by BackgroundPlayerService, that asks the cast device for its playback
 * position while the service's player is ready.
 */
package net.cyravio.free.mediaservice;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.capability.MediaControl;

import java.util.TimerTask;

public final class SyncTask extends TimerTask {

    public final BackgroundPlayerService service;
    public final MediaControl control;

    public SyncTask(BackgroundPlayerService service, MediaControl control) {
        this.service = service;
        this.control = control;
    }

    @Override
    public final void run() {
        if (service.ready) {
            // Runs off the main thread, so the request is posted to the main looper, where the
            // player was built and is adjusted; the send time lets the listener estimate latency.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                long startTime = System.currentTimeMillis();
                control.getPosition(new PositionSyncListener(this, startTime));
            });
        }
    }
}
