// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.LogCallback: gets each line that the
// ffmpeg program prints, on the thread that reads its output.
package com.arthenica.mobileffmpeg;

public interface LogCallback {
    void apply(LogMessage message);
}
