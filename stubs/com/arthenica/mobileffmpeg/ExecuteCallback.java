// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.ExecuteCallback: told, on the main looper,
// the id and return code of a finished FFmpeg.executeAsync run.
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
