// Stand-in for the Connect SDK's WebAppSession: the session a web app launch answers with. The
// stand-in TV launches no web app (see WebAppLauncher).
package com.connectsdk.service.sessions;

import com.connectsdk.service.capability.listeners.ResponseListener;

public class WebAppSession {
    public interface LaunchListener extends ResponseListener<WebAppSession> {
    }
}
