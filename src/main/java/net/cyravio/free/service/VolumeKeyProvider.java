/*
 * Links the MediaSession's remote volume to the device in
 * CastCommunicationService.connectedDevice, mapping the device's 0 to 1 volume onto 25 local
 * steps. A key press reads the device's level and steps from it through VolumeAdjustListener,
 * while a direct set request is sent on as a fraction.
 */
package net.cyravio.free.service;

import androidx.media.VolumeProviderCompat;

import com.connectsdk.service.capability.VolumeControl;

public class VolumeKeyProvider extends VolumeProviderCompat {
    public VolumeKeyProvider(CastCommunicationService castCommunicationService, int volumeControl, int maxVolume, int currentVolume){
        super(volumeControl, maxVolume, currentVolume);
    }

    @Override
    public void onAdjustVolume(int direction) {
        // Needs both the get and the set capability, because an adjust first reads the device
        // level and then writes the stepped value.
        if(CastCommunicationService.connectedDevice == null || !CastCommunicationService.connectedDevice.isConnected()) return;

        final boolean hasVolumeGetCapability = CastCommunicationService.connectedDevice.hasCapability(VolumeControl.Volume_Get);
        final boolean hasVolumeSetCapability = CastCommunicationService.connectedDevice.hasCapability(VolumeControl.Volume_Set);

        VolumeControl volumeControl = CastCommunicationService.connectedDevice.getCapability(VolumeControl.class);
        if(volumeControl != null && hasVolumeGetCapability && hasVolumeSetCapability) {
            volumeControl.getVolume(new VolumeAdjustListener(this, direction, volumeControl));
        }
    }

    @Override
    public void onSetVolumeTo(int volume) {
        super.onSetVolumeTo(volume);

        if(CastCommunicationService.connectedDevice == null || !CastCommunicationService.connectedDevice.isConnected()) return;

        final boolean hasVolumeSetCapability = CastCommunicationService.connectedDevice.hasCapability(VolumeControl.Volume_Set);

        VolumeControl volumeControl = CastCommunicationService.connectedDevice.getCapability(VolumeControl.class);
        if(volumeControl != null && hasVolumeSetCapability) {
            // The local step is updated before sending, so the session shows the new level; for
            // example, 20 sends setVolume(0.8). Without the set capability, nothing changes
            // locally either.
            setCurrentVolume(volume);
            volumeControl.setVolume(getCurrentVolume() / 25.0f, null);
        }
    }
}
