// Stand-in for the Connect SDK's MediaControl capability: play, pause, stop and seek the media on
// the stand-in TV and ask for its play state, duration (ms, 0 when unknown or live) and position
// (ms). The capability names are the strings that ConnectableDevice.hasCapability takes.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;

public interface MediaControl {
    String Play = "MediaControl.Play";
    String Pause = "MediaControl.Pause";
    String Stop = "MediaControl.Stop";
    String Seek = "MediaControl.Seek";
    String Rewind = "MediaControl.Rewind";
    String FastForward = "MediaControl.FastForward";
    String Position = "MediaControl.Position";
    String Duration = "MediaControl.Duration";

    // The program stores the ordinal: 2 is playing, 3 paused, 4 shows the play icon too, and 0, 1
    // and 5 hide the control button.
    enum PlayStateStatus { Unknown, Idle, Playing, Paused, Buffering, Finished }

    interface PlayStateListener extends ResponseListener<PlayStateStatus> {
    }

    interface DurationListener extends ResponseListener<Long> {
    }

    interface PositionListener extends ResponseListener<Long> {
    }

    void play(ResponseListener<Object> listener);

    void pause(ResponseListener<Object> listener);

    void stop(ResponseListener<Object> listener);

    void seek(long position, ResponseListener<Object> listener);

    void rewind(ResponseListener<Object> listener);

    void fastForward(ResponseListener<Object> listener);

    void getPlayState(PlayStateListener listener);

    ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener);

    void getDuration(DurationListener listener);

    void getPosition(PositionListener listener);
}
