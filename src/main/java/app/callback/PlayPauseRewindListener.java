/*
 * Click handler for the cast playback controls, acting on the device held by
 * CastCommunicationService. Mode 0 toggles playback according to activity.playbackState: -1 plays
 * and sets the pause icon at once, 2 pauses through a PlayIconListener, 3 plays through a
 * PauseIconListener, and any other state does nothing. Any other mode rewinds: it seeks 30 seconds
 * back, not below 0, when the device supports Seek, and otherwise sends a Rewind command if that
 * is supported. Each action needs a connected device that exposes MediaControl and the matching
 * capability.
 */
package app.callback;

import android.view.View;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaControl;

import net.cyravio.free.R;
import net.cyravio.free.cast.CastCommunicationService;
import net.cyravio.free.ui.PlaybackActivity;
import net.cyravio.free.ui.PauseIconListener;
import net.cyravio.free.ui.PlayIconListener;

public final class PlayPauseRewindListener implements View.OnClickListener {

    public final PlaybackActivity activity;
    /**
     * 0 makes this the play/pause button; any other value makes it rewind.
     */
    public final int mode;

    public PlayPauseRewindListener(PlaybackActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        PlaybackActivity activity = this.activity;

        switch (mode) {
            case 0: {
                ConnectableDevice connectedDevice = CastCommunicationService.connectedDevice;

                if (connectedDevice != null && connectedDevice.isConnected()) {
                    MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);

                    if (mediaControl != null) {
                        int playbackState = activity.playbackState;

                        switch (playbackState) {
                            case -1: {
                                if (CastCommunicationService.connectedDevice.hasCapability(MediaControl.Play)) {
                                    mediaControl.play(null);
                                    // No response listener is given here, so the icon is switched
                                    // to pause directly.
                                    activity.playButton.setImageResource(R.drawable.baseline_pause_circle_outline_48);
                                }
                                break;
                            }

                            case 2: {
                                if (CastCommunicationService.connectedDevice.hasCapability(MediaControl.Pause)) {
                                    // Unlike state -1, the icon is not set here; the listener
                                    // passed to pause receives the response.
                                    mediaControl.pause(new PlayIconListener(activity));
                                }
                                break;
                            }

                            case 3: {
                                if (CastCommunicationService.connectedDevice.hasCapability(MediaControl.Play)) {
                                    mediaControl.play(new PauseIconListener(activity));
                                }
                                break;
                            }
                        }
                    }
                }
                break;
            }

            default: {
                ConnectableDevice connectedDevice = CastCommunicationService.connectedDevice;

                if (connectedDevice != null && connectedDevice.isConnected()) {
                    MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);

                    if (mediaControl != null) {
                        if (CastCommunicationService.connectedDevice.hasCapability(MediaControl.Seek)) {
                            // Position is in seconds: at 20 this seeks to 0 rather than -10.
                            activity.seekTo(Math.max(activity.position - 30, 0));
                        } else {
                            // Rewind is the fallback for devices without Seek, and it is sent
                            // without a response listener.
                            if (CastCommunicationService.connectedDevice.hasCapability(MediaControl.Rewind)) {
                                mediaControl.rewind(null);
                            }
                        }
                    }
                }
            }
        }
    }
}
