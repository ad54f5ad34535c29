/*
 * Handles the result of a cast command: on success it records state 3 in the shared playState and
 * shows the play icon on the fragment's control button, while an error leaves everything
 * unchanged.
 */
package net.cyravio.free.aacrk;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import net.cyravio.free.R;
import net.cyravio.free.cast.CastCommunicationService;

public final class PlayStateListener implements ResponseListener<Object> {

    public final CastControllerFragment fragment;

    public PlayStateListener(CastControllerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(Object object) {
        // The check avoids resetting the icon when the state is already 3. It relies on
        // onCreateView having set controlButton.
        if (CastCommunicationService.playState != 3) {
            CastCommunicationService.playState = 3;
            fragment.controlButton.setImageResource(R.drawable.baseline_play_arrow_36);
        }
    }

    @Override
    public final void onError(ServiceCommandError error) {
    }
}
