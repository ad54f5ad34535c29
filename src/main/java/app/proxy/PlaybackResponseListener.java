/*
 * Response listener that continues a cast once a preceding command answers: success and error
 * alike build the MediaInfo from the held builder and pass it to CastHelper.castInfo with the
 * activity and player listener.
 */
package app.proxy;

import android.app.Activity;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

public final class PlaybackResponseListener implements ResponseListener<Object> {
    public final CastHelper.PlayerEventListener listener;
    public final Activity activity;
    public final MediaInfo.Builder infoBuilder;

    public PlaybackResponseListener(Activity activity, MediaInfo.Builder infoBuilder, CastHelper.PlayerEventListener listener) {
        this.activity = activity;
        this.infoBuilder = infoBuilder;
        this.listener = listener;
    }

    @Override
    public void onSuccess(Object object) {
        // The builder is built only when the response arrives, so changes made to it before then
        // are included.
        MediaInfo mediaInfo = infoBuilder.build();
        CastHelper.castInfo(activity, mediaInfo, listener);
    }

    @Override
    public void onError(ServiceCommandError error) {
        // An error does not stop the cast; it takes the same path as success.
        MediaInfo mediaInfo = infoBuilder.build();
        CastHelper.castInfo(activity, mediaInfo, listener);
    }
}
