// Stand-in for the Connect SDK's MediaPlayer capability: hands the stand-in TV a MediaInfo to play;
// on success the launch listener gets the MediaControl that drives it. The media info of what is
// loaded can be asked for or subscribed to.
package com.connectsdk.service.capability;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;

public interface MediaPlayer {
    String Subtitle_SRT = "MediaPlayer.Subtitle.SRT";
    String Subtitle_WebVTT = "MediaPlayer.Subtitle.WebVTT";

    class MediaLaunchObject {
        /**
         * Only the media control is kept; the SDK's MediaLaunchObject also holds the launch
         * session.
         */
        public final MediaControl mediaControl;

        public MediaLaunchObject(MediaControl mediaControl) {
            this.mediaControl = mediaControl;
        }
    }

    interface LaunchListener extends ResponseListener<MediaLaunchObject> {
    }

    interface MediaInfoListener extends ResponseListener<MediaInfo> {
    }

    void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener);

    void getMediaInfo(MediaInfoListener listener);

    ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener);
}
