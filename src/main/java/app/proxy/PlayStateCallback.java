/*
 * Forwards each reported play state to the player listener as a number; a null listener or an
 * error report is ignored.
 */
package app.proxy;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;

public final class PlayStateCallback implements MediaControl.PlayStateListener {
    public final CastHelper.PlayerEventListener listener;

    public PlayStateCallback(CastHelper.PlayerEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(MediaControl.PlayStateStatus playStateStatus) {
        if (listener != null) {
            // The listener gets the status's position in the PlayStateStatus declaration order,
            // not the enum value itself.
            listener.onPlayState(playStateStatus.ordinal());
        }
    }

    @Override
    public void onError(ServiceCommandError error) {
        /* Do nothing */
    }
}
