// Stand-in for the Connect SDK's ServiceSubscription: a listener that the stand-in TV tells of each
// change, until it is unsubscribed.
package com.connectsdk.service.command;

import java.util.List;

public class ServiceSubscription<T> {
    private final List<T> listeners;
    private final T listener;

    /**
     * Subscribes on construction; the SDK's ServiceSubscription is an interface with addListener
     * and removeListener.
     */
    public ServiceSubscription(List<T> listeners, T listener) {
        this.listeners = listeners;
        this.listener = listener;
        listeners.add(listener);
    }

    public void unsubscribe() {
        listeners.remove(listener);
    }
}
