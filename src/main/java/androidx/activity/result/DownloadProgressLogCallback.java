package androidx.activity.result;

import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cyravio.free.cast.FileDownloadService;

import app.proxy.MediaUtils;

/**
 * Reads FileDownloadService's FFmpeg output: the input's "Duration: 00:10:00.00" and each progress
 * line's "time=00:00:12.34" (its size is N/A, since HLS output goes to many files) into the
 * service's duration and position, with the seconds recorded as progress, and marks the recording
 * as started.
 */
public final class DownloadProgressLogCallback implements LogCallback {
    /**
     * Hours may have any number of digits, but minutes and seconds exactly two. The fraction is
     * outside the group, so "00:10:00.00" gives "00:10:00".
     */
    public static final Pattern DURATION = Pattern.compile("Duration: (\\d+:\\d\\d:\\d\\d)");
    public static final Pattern TIME = Pattern.compile("time=(\\d+:\\d\\d:\\d\\d)");
    public final FileDownloadService service;

    public DownloadProgressLogCallback(FileDownloadService service) {
        this.service = service;
    }

    @Override
    public void apply(LogMessage message) {
        Matcher matcher = DURATION.matcher(message.getText());
        // Duration and time are matched separately, so one line may set both.
        if (matcher.find()) service.duration = matcher.group(1);
        matcher = TIME.matcher(message.getText());
        if (matcher.find()) {
            // started is set by the first progress line, and this callback never clears it.
            service.started = true;
            service.position = matcher.group(1);
            service.progress[0] = MediaUtils.parseTimeToSeconds(service.position);
        }
    }
}
