/*
 * Handles a message that carries a chosen file path. It starts the local media service if that is
 * not yet running. When cast media is current, it shows a loading dialog and starts a background
 * StreamLaunchTask with the path and the current media's URL, title, first image and MIME type.
 */
package androidx.media3.common.util;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.connectsdk.core.ImageInfo;
import com.connectsdk.core.MediaInfo;

import java.util.List;

import net.cyravio.free.R;
import net.cyravio.free.cast.CastCommunicationService;
import net.cyravio.free.cast.LocalMediaService;
import net.cyravio.free.ui.PlaybackActivity;

import app.proxy.AppUtils;
import app.proxy.MediaUtils;
import app.proxy.StreamLaunchTask;

/**
 * Receives the file chooser's pick: target is the PlaybackActivity whose cast media gets the
 * chosen local subtitle.
 */
public final class LocalSubtitleCallback implements Handler.Callback {
    public final int kind;
    public final Object target;

    public LocalSubtitleCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.os.Handler.Callback
    public final boolean handleMessage(Message message) {
        // The switch has only a default branch, so every kind value takes this path.
        switch (this.kind) {
            default:
                PlaybackActivity activity = (PlaybackActivity) this.target;
                // A message without a filePath entry gives null here, and nothing else is done.
                String strFileNameLocal = message.getData().getString("filePath");
                if (strFileNameLocal != null) {
                    if (!AppUtils.isServiceRunning(activity, LocalMediaService.class)) {
                        MediaUtils.startServiceCompat(activity, new Intent(activity, LocalMediaService.class));
                    }
                    MediaInfo mediaInfo = CastCommunicationService.currentMedia;
                    // With no current cast media nothing is launched, though the service may
                    // already have been started above.
                    if (mediaInfo != null) {
                        AlertDialog dialogShow = MediaUtils.createProgressDialog(activity, activity.getString(R.string.file_loading_Message)).show();
                        String title = mediaInfo.getTitle();
                        List<ImageInfo> images = mediaInfo.getImages();
                        // Only the first image is used, and a null or empty image list passes null
                        // as the image URL.
                        String strEncodeUrl = (images == null || images.isEmpty()) ? null : MediaUtils.encodeUrl(images.get(0).getUrl());
                        new Thread(new StreamLaunchTask(strFileNameLocal, null, null, activity, dialogShow, MediaUtils.encodeUrl(mediaInfo.getUrl()), title, strEncodeUrl, mediaInfo.getMimeType())).start();
                    }
                }
                // Returning false lets the Handler go on to run its own handleMessage as well.
                return false;
        }
    }
}
