package ffmpeg;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;

import net.cyravio.free.R;
import net.cyravio.free.cast.FileDownloadService;

import app.proxy.AppUtils;
import app.proxy.FileUtils;

/**
 * FileDownloadService's follow-up work: kind 0 closes a recording after the service ends (a folder
 * with nothing recorded is removed, otherwise a thumbnail is made and the end is shown), kind 1
 * tells the user that FFmpeg transcodes the recording.
 */
public final class RecordStartAction implements Runnable {
    public final FileDownloadService service;
    public final int kind;

    public RecordStartAction(FileDownloadService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // No playlist file means the service ended before the source was probed.
                if (service.playlistFile == null) return;
                String folderPath = service.playlistFile.getParent();
                // The folder is removed only if the service never started and progress is zero or
                // below; any recorded progress keeps it.
                if (!service.started && service.progress[0] <= 0) {
                    FileUtils.deleteRecursive(folderPath);
                } else {
                    // The FFmpeg route writes a playlist, so the thumbnail is taken from its first
                    // segment.
                    File thumb = new File(folderPath + "/thumb.jpg");
                    String source = service.viaFfmpeg ? folderPath + "/media_10000.ts" : service.playlistFile.getAbsolutePath();
                    // An existing thumbnail is kept, so a repeated run does not make it again.
                    if (!thumb.exists()) AppUtils.createThumbnail(source, thumb.getAbsolutePath());
                    // The toast is posted to the main looper, so this case may run on any thread.
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(service, service.getString(R.string.downloadservice_DownloadComplete), Toast.LENGTH_LONG).show());
                }
                break;
            }
            default:
                // Any kind other than 0 ends here; this toast is shown directly, so it must run on
                // a thread with a looper.
                Toast.makeText(service, service.getString(R.string.ffmpeg_transcode_Message), Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
