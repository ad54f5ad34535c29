/*
 * Receives a path chosen for a record in the records screen, with mode fixed by the constructor.
 * Mode 0 moves a converted file into a target folder, naming it after the record date, on a worker
 * thread behind a progress dialog. Mode 1 stores the path in the list entry, minus a given prefix,
 * refreshes the list, rewrites the record's info.txt and shares the file. A null path means
 * nothing was chosen, and both modes then do nothing.
 */
package app.callback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.app.AlertDialog;

import net.cyravio.free.R;
import net.cyravio.free.ui.RecordsActivity;

import org.json.JSONObject;

import app.proxy.FileUtils;
import app.proxy.MediaUtils;
import app.ui.list.ItemInfo;

public final class RecordPathCallback implements MediaUtils.PathCallback {
    public final int mode;
    public final RecordsActivity activity;
    public final List items;
    public final int position;
    public final Object extra;
    public final File file;
    public final ItemInfo entry;

    /**
     * Mode 0: directory is the target folder and metadata the source File handed to
     * ConvertedRecordMoveTask.
     */
    public RecordPathCallback(RecordsActivity activity, ItemInfo entry, File directory, File metadata, ArrayList records, int index) {
        this.mode = 0;
        this.activity = activity;
        this.entry = entry;
        this.file = directory;
        this.extra = metadata;
        this.items = records;
        this.position = index;
    }

    /**
     * Mode 1: old is the prefix stripped from the chosen path, and directory's parent holds
     * info.txt.
     */
    public RecordPathCallback(RecordsActivity activity, ArrayList records, int index, String old, File directory, ItemInfo entry) {
        this.mode = 1;
        this.activity = activity;
        this.items = records;
        this.position = index;
        this.extra = old;
        this.file = directory;
        this.entry = entry;
    }

    @Override
    public final void onPathSelected(String path) {
        File directory = this.file;
        Object extra = this.extra;
        List items = this.items;
        ItemInfo entry = this.entry;
        switch (mode) {
            case 0:
                RecordsActivity activity = this.activity;
                if (path != null) {
                    // Each character other than a letter, digit, dot or hyphen becomes an
                    // underscore; for example "Show 1:2" gives "Show_1_2".
                    String name = entry.date.replaceAll("[^a-zA-Z0-9.\\-]", "_");
                    // The extension is taken from the last dot of the chosen path, so
                    // "/x/clip.mp4" ends the destination name with ".mp4".
                    String destination = directory.getAbsolutePath() + "/" + name + path.substring(path.lastIndexOf("."));
                    AlertDialog dialog = MediaUtils.createProgressDialog(activity, activity.getString(R.string.open_menu_MoveToGallery_Process)).show();
                    int index = position;
                    ArrayList target = (ArrayList) items;
                    File source = (File) extra;
                    ConvertedRecordMoveTask task = new ConvertedRecordMoveTask(activity, path, destination, source, target, index, dialog);
                    new Thread(task).start();
                }
                return;
            default:
                RecordsActivity activity2 = this.activity;
                if (path != null) {
                    ((ItemInfo) items.get(position)).playlistUrl = path.replace((String) extra, "");
                    // The filter is run again with the current query so the list shows the updated
                    // entry.
                    activity2.recordsAdapter.getFilter().filter(activity2.searchQuery);
                    String metadataPath = directory.getParent() + "/info.txt";
                    File metadata = new File(metadataPath);
                    // Rewrite the record's metadata file with the updated entry
                    if (metadata.exists() && metadata.delete()) {
                        // info.txt is rewritten only if it existed and could be deleted; if
                        // writing then fails, the error is swallowed and the file stays missing.
                        // The JSON is built from entry, not from the list item.
                        try {
                            JSONObject json = new JSONObject();
                            json.put("recordId", entry.id);
                            json.put("recordName", entry.name);
                            json.put("recordDescription", entry.description);
                            json.put("recordDate", entry.date);
                            json.put("playlistUrl", entry.playlistUrl);
                            FileUtils.writeFile(metadata.getAbsolutePath(), json.toString());
                        } catch (Exception ignored) {
                        }
                    }
                    // The file is shared whatever happened to the metadata.
                    MediaUtils.shareFile(activity2, path);
                }
                return;
        }
    }
}
