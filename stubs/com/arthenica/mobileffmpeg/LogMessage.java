// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.LogMessage: one line of the ffmpeg
// program's output.
package com.arthenica.mobileffmpeg;

public final class LogMessage {
    private final String text;

    LogMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
