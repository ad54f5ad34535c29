/*
 * Handles the reply to one getPlayState request sent by PlayStatePollTask: it marks the service
 * idle so the next tick may ask again, and on a changed state stores the ordinal and redraws the
 * notification.
 */
package net.cyravio.free.cast;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;

public final class PlayStateCallback implements MediaControl.PlayStateListener {
    public final PlayStatePollTask pollTask;

    public PlayStateCallback(PlayStatePollTask playStatePollTask) {
        this.pollTask = playStatePollTask;
    }

    @Override
    public void onSuccess(MediaControl.PlayStateStatus playStateStatus) {
        pollTask.service.playStateIdle = true;
        if (CastCommunicationService.playState != playStateStatus.ordinal()) {
            CastCommunicationService.playState = playStateStatus.ordinal();
            pollTask.service.updateNotification();
        }
    }

    @Override
    public void onError(ServiceCommandError serviceCommandError) {
        // The idle flag is reset on error too; otherwise every later poll tick would skip its
        // request.
        pollTask.service.playStateIdle = true;
    }
}
