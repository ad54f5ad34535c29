// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.Config: holds the one log callback that
// the FFmpeg stand-in hands every output line to, and the return codes of a finished or cancelled run.
package com.arthenica.mobileffmpeg;

public final class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    static volatile LogCallback logCallback;

    private Config() {
    }

    public static void enableLogCallback(LogCallback newLogCallback) {
        logCallback = newLogCallback;
    }
}
