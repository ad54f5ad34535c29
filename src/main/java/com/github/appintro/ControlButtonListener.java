package com.github.appintro;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.connectsdk.service.capability.MediaControl;

import net.cyravio.free.R;
import net.cyravio.free.aacrk.CastControllerFragment;
import net.cyravio.free.aacrk.DownloadStatusFragment;
import net.cyravio.free.aacrk.PauseStateListener;
import net.cyravio.free.aacrk.PlayStateListener;
import net.cyravio.free.cast.CastCommunicationService;
import net.cyravio.free.cast.FileDownloadService;
import net.cyravio.free.cast.HlsRecordService;
import net.cyravio.free.mediaservice.PopupPlayerService;

/**
 * Control button listener; kind 1 toggles play and pause on the cast device, kind 2 stops the
 * download and record services, kind 3 closes the popup player.
 */
public final class ControlButtonListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public ControlButtonListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The kind picks the target's type; a kind paired with the wrong target fails with
        // ClassCastException on click.
        switch (this.kind) {
            case 1: {
                CastControllerFragment fragment = (CastControllerFragment) this.target;
                // Without a connected device the click does nothing and the icon stays as it was.
                if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
                    MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);
                    // A device without media control is ignored the same way; play states other
                    // than -1, 2 and 3 send no command.
                    if (mediaControl != null) {
                        // Playing (2) pauses and paused (3) plays, the icon following the device's
                        // answer; without play state (-1) play is sent and the play icon kept.
                        switch (CastCommunicationService.playState) {
                            case -1:
                                fragment.controlButton.setImageResource(R.drawable.baseline_play_arrow_36);
                                mediaControl.play(null);
                                break;
                            case 2:
                                mediaControl.pause(new PlayStateListener(fragment));
                                break;
                            case 3:
                                mediaControl.play(new PauseStateListener(fragment));
                                break;
                        }
                    }
                }
                return;
            }
            case 2: {
                DownloadStatusFragment fragment = (DownloadStatusFragment) this.target;
                Context context = fragment.getContext();
                if (context != null) {
                    // Both services are stopped, as the bar does not tell which one runs.
                    context.stopService(new Intent(context, FileDownloadService.class));
                    context.stopService(new Intent(context, HlsRecordService.class));
                }
                // The bar is hidden even when the fragment has no context, so the click always
                // closes it.
                fragment.downloadStatusLayout.setVisibility(View.GONE);
                return;
            }
            // Every kind other than 1 and 2 lands here, so the target must then be a
            // PopupPlayerService.
            default: {
                PopupPlayerService service = (PopupPlayerService) this.target;
                service.stopService(new Intent(service, PopupPlayerService.class));
            }
        }
    }
}
