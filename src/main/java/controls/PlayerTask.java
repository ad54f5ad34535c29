package controls;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import net.cyravio.free.cast.HlsRecordService;
import net.cyravio.free.mediaservice.PlayerActivity;

import app.proxy.MediaUtils;

/** Starts HlsRecordService for the media PlayerActivity plays, reporting back to the activity. */
public final class PlayerTask implements Runnable {
    public final PlayerActivity activity;
    public final int kind;

    public PlayerTask(PlayerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        Intent intent = new Intent(activity, HlsRecordService.class);
        intent.putExtra("mediaId", activity.mediaId);
        intent.putExtra("mediaName", activity.mediaName);
        intent.putExtra("mediaUrl", activity.mediaUrl);
        intent.putExtra("headers", activity.headers);
        intent.putExtra("userAgent", activity.userAgent);
        intent.putExtra("resultReceiver", activity.new PlayerResultReceiver(new Handler(Looper.getMainLooper())));
        MediaUtils.startServiceCompat(activity, intent);
    }
}
