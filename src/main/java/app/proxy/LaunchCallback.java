/*
 * Launch listener that, once media has launched on the cast device, posts a follow-up task
 * carrying the player listener to the main thread; launch errors are ignored.
 */
package app.proxy;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;

public final class LaunchCallback implements MediaPlayer.LaunchListener {
    public final CastHelper.PlayerEventListener listener;

    public LaunchCallback(CastHelper.PlayerEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(MediaPlayer.MediaLaunchObject mediaLaunchObject) {
        Handler newHandler = new Handler(Looper.getMainLooper());
        // Runs on the main looper five seconds after the launch succeeds, whichever thread
        // delivered the callback.
        newHandler.postDelayed(new androidx.core.content.res.MainThreadTask(14, this, listener), 5000);
    }

    @Override
    public void onError(ServiceCommandError error) {}
}
