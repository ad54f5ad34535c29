/*
 * Takes a media duration reported by a Connect SDK media control and sets up the playback screen:
 * the total length in seconds (kept in headsetState), the live flag, the duration label and the
 * seek bar. When the local stream service runs and the URL contains "stream.mpeg",
 * PlaybackService.streamDuration is used instead of the reported value. After the update it
 * requests the current position. Nothing happens while the activity is finishing, and errors are
 * ignored.
 */
package app.callback;

import android.view.View;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;

import net.cyravio.free.R;
import net.cyravio.free.cast.PlaybackService;
import net.cyravio.free.ui.PlaybackActivity;
import app.proxy.MediaUtils;

public final class DurationCallback implements MediaControl.DurationListener {

    public final PlaybackActivity activity;

    public DurationCallback(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Long duration) {
        PlaybackActivity activity = this.activity;

        if (!activity.isFinishing()) {
            // Detect whether the media is live or has a known duration
            if (activity.isStreamServiceRunning && activity.mediaUrl != null && activity.mediaUrl.contains("stream.mpeg")) {
                // Round duration into integer value representing total seconds number
                activity.headsetState = (int) Math.round(PlaybackService.streamDuration);
                // A stream duration that rounds to -1 marks the stream as live.
                activity.isLive = activity.headsetState == -1;
            } else {
                if (duration > 0) {
                    // Round duration into integer value representing total seconds number
                    activity.headsetState = (int) Math.round(duration / 1000.0);
                    activity.isLive = false;
                } else {
                    // A zero or negative duration counts as unknown, so the media is treated as
                    // live with -1 as its length.
                    activity.headsetState = -1;
                    activity.isLive = true;
                }
            }

            if (activity.isLive) {
                activity.liveButton.setVisibility(View.VISIBLE);
                activity.durationText.setText(activity.getString(R.string.media_Live));
                activity.seekBar.setEnabled(false);

                // With max 1 and progress 1, the disabled bar shows as full for live content.
                activity.seekBar.setMax(1);
                activity.seekBar.setProgress(1);
            } else {
                activity.liveButton.setVisibility(View.GONE);
                // formatDuration takes milliseconds, so the stored seconds are scaled back by
                // 1000.
                activity.durationText.setText(MediaUtils.formatDuration(activity.headsetState * 1000));
                activity.seekBar.setEnabled(true);

                // The seek bar counts in seconds, matching headsetState, and starts full until the
                // position request runs.
                activity.seekBar.setMax(activity.headsetState);
                activity.seekBar.setProgress(activity.headsetState);
            }

            // Request the current position
            PlaybackActivity.requestPosition(activity);
        }
    }

    @Override
    public void onError(ServiceCommandError error) {

    }
}
