/*
 * Handles a choice in a record's action menu, where which is the menu position. Before any action
 * it stops the background and popup player services. It also closes a playlist.m3u8 that is not
 * currently being recorded. Positions 0, 2 and 3 play locally, 1 casts, 4 copies to Downloads, 5
 * shares, 6 renames and 7 repeats a long click on the row view. A record counts as busy when the
 * "recordMediaPath" preference is non-empty and its playlistUrl contains it. HLS playlists that
 * are not busy go through MediaUtils.convertVideo first, and the result is delivered to a
 * callback.
 */
package app.callback;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.cyravio.free.R;
import net.cyravio.free.ui.RecordsActivity;
import net.cyravio.free.mediaservice.BackgroundPlayerService;
import net.cyravio.free.mediaservice.PopupPlayerService;
import net.cyravio.free.cast.CastCommunicationService;
import net.cyravio.free.cast.FfmpegTranscodeService;
import net.cyravio.free.cast.LocalMediaService;
import net.cyravio.free.cast.PlaybackService;
import net.cyravio.free.cast.ProxyService;
import app.ui.list.ItemInfo;
import app.ui.list.MediaEntry;
import app.proxy.AppUtils;
import app.proxy.FileUtils;
import app.proxy.MediaUtils;
import app.proxy.PhonePlayer;

public final class RecordMenuClickListener implements DialogInterface.OnClickListener {
    public final RecordsActivity activity;
    public final SharedPreferences prefs;
    public final File file;
    public final ItemInfo info;
    public final String title;
    public final List items;
    public final int position;
    /**
     * When true, the rename field gets the edit_text_background drawable.
     */
    public final boolean tinted;
    /**
     * Row view that position 7 long-clicks.
     */
    public final View view;

    public RecordMenuClickListener(RecordsActivity activity, SharedPreferences prefs, File file, ItemInfo info, String title, ArrayList items, int position, boolean tinted, View view) {
        this.activity = activity;
        this.prefs = prefs;
        this.file = file;
        this.info = info;
        this.title = title;
        this.items = items;
        this.position = position;
        this.tinted = tinted;
        this.view = view;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both player services are stopped for every menu position, including rename and share.
        activity.stopService(new Intent(activity, BackgroundPlayerService.class));
        activity.stopService(new Intent(activity, PopupPlayerService.class));
        String recordMediaPath = prefs.getString("recordMediaPath", "");
        // A playlist that is not being recorded right now gets closed if it was left unfinished
        if (file.getAbsolutePath().endsWith("playlist.m3u8") && (recordMediaPath.isEmpty() || !info.playlistUrl.contains(recordMediaPath))) {
            String playlist = FileUtils.readFile(file.getAbsolutePath());
            // "#EXT-X-ENDLIST" marks a complete HLS playlist, so only a playlist missing the tag
            // is finalized.
            if (!playlist.contains("#EXT-X-ENDLIST")) {
                FileUtils.finalizePlaylist(file.getAbsolutePath());
            }
        }
        // Indexed by which for positions 0, 2 and 3; entry 1 is empty because that position casts.
        // For example, which 2 selects "popupPlayer".
        String[] playerNames = {"mainPlayer", "", "popupPlayer", "backgroundPlayer"};
        switch (which) {
            case 0:
            case 2:
            case 3: {
                // A non-busy .m3u8 is converted first, with title passed as the prefix the
                // callback strips. Busy playlists and other files play directly from their
                // absolute path.
                if (file.getAbsolutePath().endsWith(".m3u8") && (recordMediaPath.isEmpty() || !info.playlistUrl.contains(recordMediaPath))) {
                    MediaUtils.convertVideo(activity, file.getAbsolutePath(), new ConvertedRecordPlayCallback(activity, title, (ArrayList) items, position, file, info, playerNames, which));
                } else {
                    PhonePlayer.play(activity, new MediaEntry("", info.id, info.name, info.description, "", file.getAbsolutePath(), "", playerNames[which], "true", "", "", "", "", "", "", 0));
                }
            } break;
            case 1: {
                // Casting needs a connected device. The transcode, proxy and playback services are
                // stopped, and LocalMediaService is started only if it is not already running.
                if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
                    activity.stopService(new Intent(activity, FfmpegTranscodeService.class));
                    activity.stopService(new Intent(activity, ProxyService.class));
                    activity.stopService(new Intent(activity, PlaybackService.class));
                    if (!AppUtils.isServiceRunning(activity, LocalMediaService.class)) {
                        MediaUtils.startServiceCompat(activity, new Intent(activity, LocalMediaService.class));
                    }
                    // The cast work runs on a new thread, so this click handler returns without
                    // waiting for it.
                    Thread cast = new Thread(new androidx.media3.exoplayer.source.RecordCastTask(activity, prefs, file, info, 3));
                    cast.start();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.mediaList_CastError), Toast.LENGTH_SHORT).show();
                }
            } break;
            case 4: {
                // The target is the public Downloads directory; mkdir creates only that last
                // directory level.
                File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (movies.exists() || movies.mkdir()) {
                    if (recordMediaPath.isEmpty() || !info.playlistUrl.contains(recordMediaPath)) {
                        if (file.getAbsolutePath().endsWith(".m3u8")) {
                            MediaUtils.convertVideo(activity, file.getAbsolutePath(), new RecordPathCallback(activity, info, movies, file, (ArrayList) items, position));
                        } else {
                            // Characters other than letters, digits, dot and hyphen become "_".
                            // For example, "x y/z" becomes "x_y_z".
                            String fileName = info.date.replaceAll("[^a-zA-Z0-9.\\-]", "_");
                            // Keeps the extension together with its dot, for example ".mp4".
                            String extension = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("."));
                            String outputFilePath = movies.getAbsolutePath() + "/" + fileName + extension;
                            // The progress dialog is shown before the copy thread starts and is
                            // handed to RecordMoveTask.
                            AlertDialog progressDialog = MediaUtils.createProgressDialog(activity, activity.getString(R.string.open_menu_MoveToGallery_Process)).show();
                            Thread fileCopy = new Thread(new RecordMoveTask(activity, file, outputFilePath, (ArrayList) items, position, progressDialog));
                            fileCopy.start();
                        }
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.open_menu_MoveToGallery_Busy), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(activity, activity.getString(R.string.open_menu_MoveToGallery_Failed), Toast.LENGTH_LONG).show();
                }
            } break;
            case 5: {
                // Sharing is refused while the record is busy, which is the same test used above
                // but inverted.
                if (!recordMediaPath.isEmpty() && info.playlistUrl.contains(recordMediaPath)) {
                    Toast.makeText(activity, activity.getString(R.string.open_menu_Share_Busy), Toast.LENGTH_LONG).show();
                } else {
                    if (file.getAbsolutePath().endsWith(".m3u8")) {
                        // Converted playlists go through RecordPathCallback together with title
                        // and file; other files are shared directly by path.
                        MediaUtils.convertVideo(activity, file.getAbsolutePath(), new RecordPathCallback(activity, (ArrayList) items, position, title, file, info));
                    } else {
                        MediaUtils.shareFile(activity, file.getAbsolutePath());
                    }
                }
            } break;
            case 6: {
                AlertDialog.Builder renameDialog = new AlertDialog.Builder(activity);
                // The rename dialog can be closed only with its buttons, and Cancel just dismisses
                // it.
                renameDialog.setCancelable(false);
                renameDialog.setView(R.layout.dialog_record_name);
                renameDialog.setPositiveButton(android.R.string.ok, new RenameRecordListener(activity, (ArrayList) items, position, file, info));
                renameDialog.setNegativeButton(android.R.string.cancel, null);
                AlertDialog display = renameDialog.create();
                display.show();
                // The field is looked up after show(), once the dialog's layout exists. It is
                // stored in activity.searchInput, which replaces whatever that field held.
                activity.searchInput = display.findViewById(R.id.recordName);
                if (activity.searchInput != null) {
                    if (tinted) {
                        activity.searchInput.setBackground(ContextCompat.getDrawable(activity, R.drawable.edit_text_background));
                    }
                    // Prefills the current record name.
                    activity.searchInput.setText(info.name);
                }
            } break;
            case 7: {
                view.performLongClick();
            }
        }
    }
}
