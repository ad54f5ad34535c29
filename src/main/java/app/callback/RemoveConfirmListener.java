/*
 * Runs when the user confirms deleting a recording. It removes the entry at position from the full
 * list and reapplies the filter. If the stored recordMediaPath is non-empty and appears in the
 * item's playlistUrl, it clears recordMediaId, recordMediaPath and recordMediaUrl and stops both
 * recording services. Last, the file's parent folder is deleted on a background thread.
 */
package app.callback;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.ui.list.ItemInfo;
import net.cyravio.free.cast.FileDownloadService;
import net.cyravio.free.cast.HlsRecordService;
import net.cyravio.free.ui.RecordsActivity;

public final class RemoveConfirmListener implements DialogInterface.OnClickListener {

    public final RecordsActivity activity;
    public final List items;
    public final int position;
    public final SharedPreferences prefs;
    public final ItemInfo item;
    public final File file;

    public RemoveConfirmListener(RecordsActivity activity, ArrayList items, int position, SharedPreferences prefs, ItemInfo item, File file) {
        this.activity = activity;
        this.items = items;
        this.position = position;
        this.prefs = prefs;
        this.item = item;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        RecordsActivity activity = this.activity;

        // Remove item from list and refresh the filtered adapter
        items.remove(position);
        activity.recordsAdapter.getFilter().filter(activity.searchQuery);

        // Clear recording data and stop the recording services if this item is being recorded
        String mediaPath = prefs.getString("recordMediaPath", "");

        // A stored record path found inside this item's playlistUrl marks the item as the one
        // being recorded.
        if (!mediaPath.isEmpty() && item.playlistUrl.contains(mediaPath)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("recordMediaId", "");
            editor.putString("recordMediaPath", "");
            editor.putString("recordMediaUrl", "");

            // commit writes synchronously and reports success, so the services are stopped only
            // after the cleared values are saved.
            if (editor.commit()) {
                activity.stopService(new Intent(activity, FileDownloadService.class));
                activity.stopService(new Intent(activity, HlsRecordService.class));
            }
        }

        // Delete the record's folder on a background thread
        new Thread(new FileCleanupTask(file, 1)).start();
    }
}
