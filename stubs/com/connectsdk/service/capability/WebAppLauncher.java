// Stand-in for the Connect SDK's WebAppLauncher capability (launch a web app on the TV by its id).
// The stand-in TV has no web app service (webOS, Chromecast, AirPlay), so the program never asks it.
package com.connectsdk.service.capability;

import com.connectsdk.service.sessions.WebAppSession;

public interface WebAppLauncher {
    void launchWebApp(String webAppId, boolean relaunchIfRunning, WebAppSession.LaunchListener listener);
}
