package androidx.media3.ui;

import android.content.DialogInterface;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.util.LocalSubtitleCallback;

import com.connectsdk.core.ImageInfo;
import com.connectsdk.core.MediaInfo;

import java.util.ArrayList;
import java.util.List;

import model.SubtitleEntry;
import net.cyravio.free.R;
import net.cyravio.free.cast.CastCommunicationService;
import net.cyravio.free.ui.PlaybackActivity;
import net.cyravio.free.ui.ServerListActivity;

import app.proxy.CastHelper;
import app.proxy.FileUtils;
import app.proxy.MediaUtils;
import app.proxy.StreamLaunchTask;
import app.ui.list.PlaylistEntry;

/**
 * Dialog listener; kind 1 is the account dialog's "Connect" button (activity = ServerListActivity,
 * argument = PlaylistEntry), kind 2 the subtitle menu of PlaybackActivity (activity =
 * PlaybackActivity, argument = the stored subtitles, listed before the "Local" and "Remove" rows).
 */
public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object activity;
    public final Object argument;

    public DialogChoiceListener(int kind, Object activity, Object argument) {
        this.kind = kind;
        this.activity = activity;
        this.argument = argument;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 1:
                ((ServerListActivity) this.activity).saveMediaServerUrl(((PlaylistEntry) this.argument).url);
                return;
            default:
                PlaybackActivity activity = (PlaybackActivity) this.activity;
                // Rows 0 to size-1 are the stored subtitles, row size is "Local" and size+1 is
                // "Remove". For example, with 2 subtitles, which 2 is Local and which 3 is Remove.
                ArrayList<SubtitleEntry> subtitles = (ArrayList<SubtitleEntry>) this.argument;
                // "Local": the chosen file reaches LocalSubtitleCallback, which loads it as the subtitle
                if (which == subtitles.size()) {
                    // The chooser opens at the external storage root, with a trailing "/".
                    // LocalSubtitleCallback runs the same code for any kind, so the 1 picks no
                    // branch.
                    FileUtils.showFileChooser(activity, Environment.getExternalStorageDirectory().getAbsolutePath() + "/", new LocalSubtitleCallback(activity, 1));
                    return;
                }
                // A stored subtitle or "Remove" recasts the media that is current on the device
                MediaInfo mediaInfo = CastCommunicationService.currentMedia;
                // With no current media, picking a stored subtitle or Remove does nothing and
                // shows no message.
                if (mediaInfo != null) {
                    List<ImageInfo> images = mediaInfo.getImages();
                    String imageUrl = (images == null || images.isEmpty()) ? null : MediaUtils.encodeUrl(images.get(0).getUrl());
                    if (which < subtitles.size()) {
                        SubtitleEntry subtitle = subtitles.get(which);
                        // The progress dialog is shown first and handed to StreamLaunchTask, which
                        // runs on its own thread.
                        AlertDialog dialog = MediaUtils.createProgressDialog(activity, activity.getString(R.string.file_loading_Message)).show();
                        // Mode 1 takes the subtitle's address, its headers JSON and its user agent first
                        new Thread(new StreamLaunchTask(subtitle.url, subtitle.headers, subtitle.userAgent, activity, dialog, MediaUtils.encodeUrl(mediaInfo.getUrl()), mediaInfo.getTitle(), imageUrl, mediaInfo.getMimeType())).start();
                    } else {
                        // For "Remove", the same media is cast again through startCasting, with
                        // null for the last two arguments.
                        CastHelper.startCasting(activity, mediaInfo.getTitle(), activity.getString(R.string.app_name), imageUrl, MediaUtils.encodeUrl(mediaInfo.getUrl()), mediaInfo.getMimeType(), null, null);
                    }
                }
                return;
        }
    }
}
