/*
 * Receives the cast device's playback position and adjusts the local ExoPlayer to match, using the
 * service's stableCount so that corrections happen only after readings have drifted, and a reading
 * within 100 ms counts toward stability.
 */
package net.cyravio.free.mediaservice;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;

public final class PositionSyncListener implements MediaControl.PositionListener {
    public final SyncTask syncTask;
    public final long startTime;


    @Override
    public final void onSuccess(Long position) {
        long finalPosition = position;
        // A whole-second reading, e.g. 12000, becomes 12500, the middle of that second.
        if (finalPosition % 1000 == 0) {
            finalPosition = finalPosition + 500;
        }
        // Half the request's round trip; 200 ms gives 100.
        long networkLatency = (System.currentTimeMillis() - startTime) / 2;


        // E.g. remote 12500, latency 100, local 12000 gives +600, meaning local is behind.
        long play_time_difference = finalPosition + networkLatency - syncTask.service.player.getCurrentPosition();
        long gap = Math.abs(play_time_difference);

        if (gap <= 100) {
            if (syncTask.service.stableCount < 5) {
                syncTask.service.stableCount++;
            }
        } else {
            // With 0 stability: past 5 s, seek to the remote position plus 3 s.
            if (syncTask.service.stableCount == 0) {
                if (Math.abs(play_time_difference) > 5000) {
                    syncTask.service.player.seekTo(finalPosition + 3000);
                } else if (play_time_difference <= 100) {
                    if (play_time_difference < 0) {
                        if (syncTask.service.player.getPlayWhenReady()) {
                            syncTask.service.player.setPlayWhenReady(false);
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(() -> syncTask.service.player.setPlayWhenReady(true), Math.abs(play_time_difference));
                        }
                    }
                    return;
                } else {
                    // For +600 at local 12000 this seeks to 15600.
                    syncTask.service.player.seekTo(syncTask.service.player.getCurrentPosition() + play_time_difference + 3000);
                }
                syncTask.service.player.setPlayWhenReady(true);
            } else {
                // Drift over 5 s resets stability; smaller drift lowers it by one, so repeated off
                // readings are needed before a correction.
                if (Math.abs(play_time_difference) > 5000) {
                    syncTask.service.stableCount = 0;
                } else if (Math.abs(play_time_difference) > 100) {
                    if (syncTask.service.stableCount > 0) {
                        syncTask.service.stableCount--;
                    }
                }
            }
        }
    }

    @Override
    public final void onError(ServiceCommandError error) {
    }

    public PositionSyncListener(SyncTask syncTask, long startTime) {
        this.syncTask = syncTask;
        this.startTime = startTime;
    }
}
