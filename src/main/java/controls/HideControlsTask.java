package controls;

import android.view.View;

import net.cyravio.free.cast.FileDownloadService;
import net.cyravio.free.mediaservice.PlayerActivity;

/**
 * PlayerActivity's delayed work, by kind: 0 hides the channel info and plays the channel chosen
 * meanwhile, 1 starts FileDownloadService for the media it plays, reporting back to the activity.
 */
public final class HideControlsTask implements Runnable {
    public final PlayerActivity activity;
    public final int kind;

    public HideControlsTask(PlayerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Any kind other than 0 starts the download, not only 1.
        if (kind == 0) {
            activity.footerLayout.setVisibility(View.GONE);
            activity.playWithAds();
        } else {
            // Shares RecordStartTask's intent building, with FileDownloadService in place of
            // HlsRecordService.
            RecordStartTask.start(activity, FileDownloadService.class);
        }
    }
}
