// Stand-in for the Connect SDK's ServiceCommandError: why a command to the stand-in TV failed (a
// failed or refused fetch, no media loaded, a command the device does not support).
package com.connectsdk.service.command;

public class ServiceCommandError extends Exception {
    public ServiceCommandError(String message) {
        super(message);
    }
}
