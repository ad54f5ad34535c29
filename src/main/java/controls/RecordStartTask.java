package controls;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import net.cyravio.free.cast.HlsRecordService;
import net.cyravio.free.mediaservice.PlayerActivity;

import app.proxy.MediaUtils;

/** Starts HlsRecordService for the media PlayerActivity plays, reporting back to the activity. */
public final class RecordStartTask implements Runnable {
    public final PlayerActivity activity;
    public final int kind;

    public RecordStartTask(PlayerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        start(activity, HlsRecordService.class);
    }

    /** Starts a recording service for the media the activity plays, reporting back to it. */
    static void start(PlayerActivity activity, Class<?> service) {
        Intent intent = new Intent(activity, service);
        // The extras are read when start runs, so the media current at that moment is recorded,
        // not the one current when the task was scheduled.
        intent.putExtra("mediaId", activity.mediaId);
        intent.putExtra("mediaName", activity.mediaName);
        intent.putExtra("mediaUrl", activity.mediaUrl);
        intent.putExtra("headers", activity.headers);
        intent.putExtra("userAgent", activity.userAgent);
        // The receiver runs on the main looper, so the service's reports reach the activity on its
        // main thread.
        intent.putExtra("resultReceiver", activity.new PlayerResultReceiver(new Handler(Looper.getMainLooper())));
        MediaUtils.startServiceCompat(activity, intent);
    }
}
