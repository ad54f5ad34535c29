/*
 * Applies a rename from a dialog: it sets the list entry's name from the text field, refreshes the
 * filtered list, and rewrites the record's info.txt from the stored entry. When info.txt is
 * missing or cannot be deleted, only the in-memory list changes.
 */
package app.callback;

import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.cyravio.free.ui.RecordsActivity;

import org.json.JSONObject;

import app.proxy.FileUtils;
import app.ui.list.ItemInfo;

public final class RenameRecordListener implements DialogInterface.OnClickListener {
    public final RecordsActivity activity;
    public final List records;
    public final int index;
    public final File file;
    public final ItemInfo entry;

    public RenameRecordListener(RecordsActivity activity, ArrayList records, int index, File file, ItemInfo entry) {
        this.activity = activity;
        this.records = records;
        this.index = index;
        this.file = file;
        this.entry = entry;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ItemInfo entry = this.entry;
        RecordsActivity activity = this.activity;
        ((ItemInfo) records.get(index)).name = activity.searchInput.getText().toString().trim();
        // The new name is the text field's content, trimmed, set on the item at index. Filtering
        // again with the current query shows the change.
        activity.recordsAdapter.getFilter().filter(activity.searchQuery);
        // info.txt sits in the folder above file, next to the record's own folder.
        File metadata = new File(file.getParent() + "/info.txt");
        if (metadata.exists() && metadata.delete()) {
            try {
                // The JSON is built from entry rather than from the list item, so the saved name
                // is whatever entry.name holds when this runs.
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
    }
}
