/*
 * A fixed table of two external player apps, each pairing a package name with the activity class
 * name to open in it.
 */
package app.proxy;

public final class PlayerRegistry {

    public static final PlayerApp[] players = {
            new PlayerApp("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ActivityScreen"),
            new PlayerApp("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen")
    };

    public static final class PlayerApp {
        public final String packageName;
        public final String activityName;

        public PlayerApp(String packageName, String activityName) {
            this.packageName = packageName;
            this.activityName = activityName;
        }
    }
}
