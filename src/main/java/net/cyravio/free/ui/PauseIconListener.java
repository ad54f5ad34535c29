/*
 * Handles the reply to a media command: on success it records playbackState 2 and shows the pause
 * icon on the activity's play button. Errors are ignored.
 */
package net.cyravio.free.ui;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import net.cyravio.free.R;

public final class PauseIconListener implements ResponseListener<Object> {
    public final PlaybackActivity activity;

    public PauseIconListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(Object object) {
        // This skips the update when the state is already 2. It also skips it when the activity is
        // finishing, so the views of a closing screen are left alone.
        if ((activity.playbackState != 2) && !activity.isFinishing()) {
            activity.playbackState = 2;
            activity.playButton.setImageResource(R.drawable.baseline_pause_circle_outline_48);
        }
    }

    @Override
    public final void onError(ServiceCommandError error) {
    }
}
