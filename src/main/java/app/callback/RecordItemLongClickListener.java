/*
 * Handles a long press on a records row by offering to delete that recording. Like the tap
 * handler, it maps the filtered position to the full list and ignores items not found there. An
 * existing file opens a confirmation dialog whose positive button runs RemoveConfirmListener. A
 * missing file is dropped from the list at once, and its parent folder is deleted on a background
 * thread.
 */
package app.callback;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.ui.list.ItemInfo;
import net.cyravio.free.R;
import net.cyravio.free.ui.RecordsActivity;
import app.proxy.AppUtils;

public final class RecordItemLongClickListener implements AdapterView.OnItemLongClickListener {

    public final RecordsActivity activity;
    public final List items;
    public final String folder;
    public final SharedPreferences prefs;

    public RecordItemLongClickListener(RecordsActivity activity, ArrayList items, String folder, SharedPreferences prefs) {
        this.activity = activity;
        this.items = items;
        this.folder = folder;
        this.prefs = prefs;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        RecordsActivity activity = this.activity;
        ItemInfo item = activity.recordsAdapter.displayItems.get(position);

        List items = this.items;
        int index = items.indexOf(item);

        if (index != -1) {
            String path = folder + item.playlistUrl;
            File file = new File(path);

            if (file.exists()) {
                String title = activity.getString(R.string.records_remove_Title);
                String message = activity.getString(R.string.records_remove_Message);
                String positiveText = activity.getString(R.string.records_remove_Positive);
                String negativeText = activity.getString(R.string.records_remove_Negative);

                RemoveConfirmListener confirmListener = new RemoveConfirmListener(activity, (ArrayList) items, index, prefs, item, file);

                AppUtils.showDialog(activity, title, message, positiveText, confirmListener, negativeText, null);
            } else {
                items.remove(index);

                activity.recordsAdapter.getFilter().filter(activity.searchQuery);

                // Mode 1 also deletes the parent folder, the same target as mode 2 in the tap
                // handler.
                new Thread(new FileCleanupTask(file, 1)).start();
            }
        }

        // Returning true consumes the long press, so no ordinary item click follows it.
        return true;
    }
}
