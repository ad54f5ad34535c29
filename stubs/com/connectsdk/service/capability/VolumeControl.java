// Stand-in for the Connect SDK's VolumeControl capability: the stand-in TV's volume, from 0 to 1.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;

public interface VolumeControl {
    interface VolumeListener extends ResponseListener<Float> {
    }

    /**
     * No mute or volume step calls here, unlike the SDK's VolumeControl.
     */
    void getVolume(VolumeListener listener);

    void setVolume(float volume, ResponseListener<Object> listener);

    ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener);
}
