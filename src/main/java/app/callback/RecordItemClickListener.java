/*
 * Handles a tap on a records row. The row position indexes the adapter's filtered displayItems, so
 * the item is first found in the full items list, and a tap on an item that is not there is
 * ignored. If the item's file (folder plus playlistUrl) exists, an eight-entry action menu opens
 * and RecordMenuClickListener handles it using the full-list index. Otherwise the stale entry is
 * removed, the filter is reapplied with the current search query, and its parent folder is deleted
 * on a background thread.
 */
package app.callback;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.ui.list.ItemInfo;
import net.cyravio.free.R;
import net.cyravio.free.ui.RecordsActivity;

public final class RecordItemClickListener implements AdapterView.OnItemClickListener {

    public final RecordsActivity activity;
    public final List items;
    public final String folder;
    public final SharedPreferences prefs;
    public final boolean allowRemove;

    public RecordItemClickListener(RecordsActivity activity, ArrayList items, String folder, SharedPreferences prefs, boolean allowRemove) {
        this.activity = activity;
        this.items = items;
        this.folder = folder;
        this.prefs = prefs;
        this.allowRemove = allowRemove;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        RecordsActivity activity = this.activity;
        ItemInfo item = activity.recordsAdapter.displayItems.get(position);

        List items = this.items;
        // The filtered and full lists can differ in size and order, so position cannot index items
        // directly.
        int index = items.indexOf(item);

        if (index != -1) {
            // The strings are joined with no separator added, so folder must end with one unless
            // playlistUrl starts with one.
            String path = folder + item.playlistUrl;
            File file = new File(path);

            if (file.exists()) {
                ArrayList<String> list = new ArrayList<>();

                list.add(activity.getString(R.string.open_menu_Play));
                list.add(activity.getString(R.string.open_menu_PlayWithChromecast));
                list.add(activity.getString(R.string.open_menu_PopupPlay));
                list.add(activity.getString(R.string.open_menu_BackgroundPlay));
                list.add(activity.getString(R.string.open_menu_MoveToGallery));
                list.add(activity.getString(R.string.open_menu_Share));
                list.add(activity.getString(R.string.open_menu_Rename));
                list.add(activity.getString(R.string.open_menu_Remove));

                // Sized to the list so toArray fills this array rather than allocating a new one.
                CharSequence[] array = new CharSequence[list.size()];

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setTitle(item.name);
                // The chosen row's index goes to RecordMenuClickListener, so adding or reordering
                // entries above changes what each index means.
                builder.setItems(list.toArray(array), new RecordMenuClickListener(activity, prefs, file, item, folder, (ArrayList) items, index, allowRemove, view));
                builder.show();
            } else {
                items.remove(index);

                // Reapplying the filter with the current query refreshes the shown rows after the
                // removal.
                activity.recordsAdapter.getFilter().filter(activity.searchQuery);

                // Mode 2 deletes the file's parent folder, not just the file.
                new Thread(new FileCleanupTask(file, 2)).start();
            }
        }
    }
}
