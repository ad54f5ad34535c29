/*
 * Timer task that polls the connected device's play state for the service, with at most one
 * request pending at a time through playStateIdle. Replies go to PlayStateCallback, which updates
 * the shared playState and the notification. A device without play-state support is marked -1 and
 * this task's timer is cancelled, and a device that is no longer connected makes the task stop the
 * whole service.
 */
package net.cyravio.free.cast;

import android.content.Intent;

import com.connectsdk.service.capability.MediaControl;

import java.util.TimerTask;

public final class PlayStatePollTask extends TimerTask {
    public final CastCommunicationService service;

    @Override
    public void run() {
        if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
            MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);
            if (mediaControl != null && CastCommunicationService.connectedDevice.hasCapability("MediaControl.PlayState")) {
                // The flag is false while a request is unanswered, so slow replies never stack up.
                if (service.playStateIdle) {
                    service.playStateIdle = false;
                    mediaControl.getPlayState(new PlayStateCallback(this));
                }
            } else {
                // The -1 check makes only the first such tick change state, redraw the
                // notification to a plain play button and cancel the timer.
                if (CastCommunicationService.playState != -1) {
                    CastCommunicationService.playState = -1;
                    service.updateNotification();
                    service.playStateTimer.cancel();
                    service.playStateTimer.purge();
                    // Nulling the field lets a later onStartCommand create a new timer.
                    service.playStateTimer = null;
                }
            }
        } else {
            // Stopping the service runs its onDestroy, which cancels this timer and cleans up the
            // device.
            Intent serviceIntent = new Intent(service, CastCommunicationService.class);
            service.stopService(serviceIntent);
        }
    }

    public PlayStatePollTask(CastCommunicationService castCommunicationService) {
        this.service = castCommunicationService;
    }
}
