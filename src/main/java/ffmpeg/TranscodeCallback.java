/*
 * Runs when FfmpegTranscodeService's FFmpeg run ends, reports to the receiver stored on the
 * service if one is still set, and then stops the service. The service's ffmpegReceiver field is
 * shared with the log callback: whichever callback finds it set clears it and sends the result.
 */
package ffmpeg;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.arthenica.mobileffmpeg.ExecuteCallback;

import net.cyravio.free.cast.FfmpegTranscodeService;

/**
 * Told when FfmpegTranscodeService's FFmpeg run ends. If no playlist was reported yet, the caller
 * gets "onFailure" with the original media so it can cast that instead. The service stops either
 * way, since nothing feeds its playlist any more.
 */
public final class TranscodeCallback implements ExecuteCallback {
    /**
     * The source media's details are kept only to be sent back unchanged, so the caller can play
     * the original.
     */
    public final FfmpegTranscodeService service;
    public final String mediaName;
    public final String mediaDescription;
    public final String mediaLogo;
    public final String mediaUrl;
    public final String mediaMimeType;
    public final String headers;
    public final String userAgent;

    public TranscodeCallback(FfmpegTranscodeService service, String mediaName, String mediaDescription, String mediaLogo, String mediaUrl, String mediaMimeType, String headers, String userAgent) {
        this.service = service;
        this.mediaName = mediaName;
        this.mediaDescription = mediaDescription;
        this.mediaLogo = mediaLogo;
        this.mediaUrl = mediaUrl;
        this.mediaMimeType = mediaMimeType;
        this.headers = headers;
        this.userAgent = userAgent;
    }

    @Override
    public void apply(long executionId, int returnCode) {
        // Copied to a local and nulled on the service, so a later callback finds no receiver and
        // sends nothing again.
        ResultReceiver receiver = service.ffmpegReceiver;
        if (receiver != null) {
            service.ffmpegReceiver = null;
            Bundle bundle = new Bundle();
            bundle.putString("status", "onFailure");
            bundle.putString("mediaName", mediaName);
            bundle.putString("mediaDescription", mediaDescription);
            bundle.putString("mediaLogo", mediaLogo);
            bundle.putString("mediaUrl", mediaUrl);
            bundle.putString("mediaMimeType", mediaMimeType);
            bundle.putString("headers", headers);
            bundle.putString("userAgent", userAgent);
            // FFmpeg's return code goes out as the result code, letting the caller tell a run that
            // ended with 0 from a failed or cancelled one.
            receiver.send(returnCode, bundle);
        }
        // Outside the if, so the service stops even when the log callback already reported the
        // playlist.
        service.stopService(new Intent(service, FfmpegTranscodeService.class));
    }
}
