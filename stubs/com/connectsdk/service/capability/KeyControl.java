// Stand-in for the Connect SDK's KeyControl capability (the TV's Back key). The stand-in TV has no
// key control: its device reports no such capability, and the program then goes on without it.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface KeyControl {
    String Back = "KeyControl.Back";

    /**
     * Only back is here; the SDK's KeyControl also has up, down, left, right, ok and home.
     */
    void back(ResponseListener<Object> listener);
}
