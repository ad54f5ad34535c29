/*
 * Receives the cast device's playback position in milliseconds, converts it to whole seconds in
 * activity.position and refreshes the time display. Errors are ignored, which leaves the last
 * position in place.
 */
package app.callback;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;

import net.cyravio.free.ui.PlaybackActivity;
import net.cyravio.free.cast.PlaybackService;

public final class PositionResponseListener implements MediaControl.PositionListener {
    public final PlaybackActivity activity;

    public PositionResponseListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Long timeInMills) {
        // Results that arrive after the activity has started finishing are dropped.
        if (!activity.isFinishing()) {
            double time;
            // Transcoded streams report their position relative to the point they were started at
            if (activity.isStreamServiceRunning && activity.mediaUrl != null && activity.mediaUrl.contains("stream.mpeg")) {
                // For example, a report of 15000 ms with a streamPosition of 120 gives 135.0
                // seconds.
                time = (timeInMills / 1000D) + PlaybackService.streamPosition;
            } else {
                time = timeInMills / 1000D;
            }
            // Rounds to the nearest second, so 2600 ms becomes 3.
            activity.position = (int) Math.round(time);
            PlaybackActivity.updateTimeDisplay(activity);
        }
    }

    @Override
    public void onError(ServiceCommandError error) {
    }
}
