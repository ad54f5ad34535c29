// Stand-in for the Connect SDK's ResponseListener: the answer to a command sent to the stand-in
// TV, a result of type T or an error. The stand-in calls it on the main looper.
package com.connectsdk.service.capability.listeners;

import com.connectsdk.service.command.ServiceCommandError;

public interface ResponseListener<T> {
    void onSuccess(T object);

    void onError(ServiceCommandError error);
}
