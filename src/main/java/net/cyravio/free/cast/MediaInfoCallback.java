/*
 * Stores each media-info push from the device subscription in the shared currentMedia field, which
 * the service's own poll also writes; an error leaves the last value in place.
 */
package net.cyravio.free.cast;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;

public final class MediaInfoCallback implements MediaPlayer.MediaInfoListener {
    public MediaInfoCallback() {
    }

    @Override
    public void onSuccess(MediaInfo mediaInfo) {
        CastCommunicationService.currentMedia = mediaInfo;
    }

    @Override
    public void onError(ServiceCommandError serviceCommandError) {
    }
}
