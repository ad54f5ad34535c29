package ffmpeg;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.arthenica.mobileffmpeg.LogMessage;

import java.io.File;

import net.cyravio.free.cast.FfmpegTranscodeService;

/**
 * Watches FfmpegTranscodeService's FFmpeg run. Once its playlist exists in the Live folder, the
 * caller gets "ok" with that playlist's path, which the local media server on port 3489 serves.
 */
public final class LogCallback implements com.arthenica.mobileffmpeg.LogCallback {
    public final FfmpegTranscodeService service;
    public final String mediaName;
    public final String mediaDescription;
    public final String mediaLogo;
    public final String folderPath;

    public LogCallback(FfmpegTranscodeService service, String mediaName, String mediaDescription, String mediaLogo, String folderPath, String headers, String userAgent, String mediaUrl, String mediaMimeType) {
        this.service = service;
        this.mediaName = mediaName;
        this.mediaDescription = mediaDescription;
        this.mediaLogo = mediaLogo;
        this.folderPath = folderPath;
    }

    @Override
    public void apply(LogMessage message) {
        ResultReceiver receiver = service.ffmpegReceiver;
        // For folderPath "/x/Live/abc" this checks "/x/Live/abc/index.m3u8".
        File playlist = new File(folderPath + "/index.m3u8");
        // Until that file exists nothing is sent, however many log lines arrive.
        if (receiver != null && playlist.exists()) {
            // The receiver is cleared before sending, so "ok" goes out at most once.
            service.ffmpegReceiver = null;
            // The local playlist is cast as it is: no headers or User-Agent, and the MIME type is
            // taken from its name.
            Bundle bundle = new Bundle();
            bundle.putString("status", "ok");
            bundle.putString("mediaName", mediaName);
            bundle.putString("mediaDescription", mediaDescription);
            bundle.putString("mediaLogo", mediaLogo);
            bundle.putString("mediaUrl", playlist.getAbsolutePath());
            // Result code 0 marks success; TranscodeCallback sends FFmpeg's return code instead.
            receiver.send(0, bundle);
        }
    }
}
