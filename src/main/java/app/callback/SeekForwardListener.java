/*
 * Click handler for the forward controls on the cast playback screen. Mode 0 seeks to the fixed
 * position 604800. Any other mode skips 30 seconds ahead on the connected device: with Seek
 * support the target is capped at headsetState, the total length, unless the stream is live, and
 * otherwise a FastForward command is sent if supported.
 */
package app.callback;

import android.view.View;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaControl;

import net.cyravio.free.cast.CastCommunicationService;
import net.cyravio.free.ui.PlaybackActivity;

public final class SeekForwardListener implements View.OnClickListener {

    public final PlaybackActivity activity;
    public final int mode;

    public SeekForwardListener(PlaybackActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        PlaybackActivity activity = this.activity;

        switch (mode) {
            case 0: {
                activity.seekTo(604800);
                break;
            }

            default: {
                ConnectableDevice connectedDevice = CastCommunicationService.connectedDevice;

                if (connectedDevice != null && connectedDevice.isConnected()) {
                    MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);

                    if (mediaControl != null) {
                        if (CastCommunicationService.connectedDevice.hasCapability(MediaControl.Seek)) {
                            boolean isLive = activity.isLive;
                            // Example: at 100 of 110 seconds, a non-live stream goes to 110, not
                            // 130; live streams have no cap.
                            int nextPosition = isLive ? activity.position + 30 : Math.min(activity.position + 30, activity.headsetState);

                            activity.seekTo(nextPosition);
                        } else {
                            if (CastCommunicationService.connectedDevice.hasCapability(MediaControl.FastForward)) {
                                mediaControl.fastForward(null);
                            }
                        }
                    }
                }
            }
        }
    }
}
