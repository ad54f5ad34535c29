// Stand-in for the Connect SDK's CastService (Chromecast). MainActivity registers it and sets the
// receiver app id; the stand-in discovery finds no Chromecast, so the id is only kept.
package com.connectsdk.service;

public class CastService {
    private static String applicationID;

    public static void setApplicationID(String id) {
        applicationID = id;
    }
}
