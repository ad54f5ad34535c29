/*
 * Handles the result of a cast command: on success it records state 2 in the shared playState and
 * shows the pause icon on the fragment's control button, while an error changes nothing.
 */
package net.cyravio.free.aacrk;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import net.cyravio.free.R;
import net.cyravio.free.cast.CastCommunicationService;

public final class PauseStateListener implements ResponseListener<Object> {

    public final CastControllerFragment fragment;

    public PauseStateListener(CastControllerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(Object object) {
        // The check skips a redundant icon change when the state is already 2. controlButton must
        // already be set, which happens in onCreateView.
        if (CastCommunicationService.playState != 2) {
            CastCommunicationService.playState = 2;
            fragment.controlButton.setImageResource(R.drawable.baseline_pause_36);
        }
    }

    @Override
    public final void onError(ServiceCommandError error) {
    }
}
