// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.LogMessage: one line of the ffmpeg
// program's output and the id of the run that printed it.
package com.arthenica.mobileffmpeg;

public final class LogMessage {
    private final long executionId;
    private final String text;

    LogMessage(long executionId, String text) {
        this.executionId = executionId;
        this.text = text;
    }

    public long getExecutionId() {
        return executionId;
    }

    public String getText() {
        return text;
    }
}
