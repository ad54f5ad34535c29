package net.cyravio.free.service;

import android.media.AudioManager;

import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;

/**
 * Applies one volume key press to the volume just read from the device, clamped to 0..25.
 */
public class VolumeAdjustListener implements VolumeControl.VolumeListener {
    public final int direction;
    public final VolumeControl control;
    public final VolumeKeyProvider provider;

    public VolumeAdjustListener(VolumeKeyProvider provider, int direction, VolumeControl control){
        this.provider = provider;
        this.direction = direction;
        this.control = control;
    }

    @Override
    public void onSuccess(Float volume) {
        // Moves one step from the truncated device level: 0.42 is step 10 and goes up to 11, or
        // down to 9. The cached step is first set to that level, so a limit keeps it.
        this.provider.setCurrentVolume((int) (volume * 25));
        if(direction > 0) {
            if((int) (volume * 25) < 25)
                this.provider.setCurrentVolume((int) (volume * 25) + 1);
        }else if(direction < 0) {
            if((int) (volume * 25) > 0)
                this.provider.setCurrentVolume((int) (volume * 25) - 1);
        }

        // ADJUST_SAME sends nothing; at a limit the device's own step is sent back.
        if(direction != AudioManager.ADJUST_SAME)
            this.control.setVolume(this.provider.getCurrentVolume() / 25.0f, null);
    }

    @Override
    public void onError(ServiceCommandError error) {

    }
}
