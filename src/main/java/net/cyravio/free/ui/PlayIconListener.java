/*
 * Mirror of PauseIconListener: a successful reply records playbackState 3 and shows the play icon
 * on the play button. Errors are ignored.
 */
package net.cyravio.free.ui;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import net.cyravio.free.R;

public final class PlayIconListener implements ResponseListener<Object> {
    public final PlaybackActivity activity;

    public PlayIconListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(Object object) {
        // Only changes the state and icon when the state is not already 3 and the activity is not
        // finishing.
        if ((activity.playbackState != 3) && !activity.isFinishing()) {
            activity.playbackState = 3;
            activity.playButton.setImageResource(R.drawable.baseline_play_circle_outline_48);
        }
    }

    @Override
    public final void onError(ServiceCommandError error) {
    }
}
