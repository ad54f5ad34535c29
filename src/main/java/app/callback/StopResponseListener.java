/*
 * Stop-command listener that leaves the playback screen through activity.goBack when the device
 * reports success and also when it reports an error.
 */
package app.callback;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import net.cyravio.free.ui.PlaybackActivity;

public final class StopResponseListener implements ResponseListener<Object> {
    public final PlaybackActivity activity;

    public StopResponseListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object playerData) {
        activity.goBack();
    }

    @Override
    public void onError(ServiceCommandError error) {
        activity.goBack();
    }
}
