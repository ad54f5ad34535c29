/*
 * Runs on the UI thread after a record move finishes, to report the result. On success it
 * broadcasts a media scan request for the new path, removes the entry at position from the full
 * list and reapplies the search filter. Either way it shows a long toast and dismisses the
 * progress dialog. position must still point at the moved entry, because removal is by index.
 */
package app.callback;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.cyravio.free.R;
import net.cyravio.free.ui.RecordsActivity;

public final class RecordMoveResultTask implements Runnable {
    public final RecordsActivity activity;
    public final boolean success;
    public final String path;
    public final List items;
    public final int position;
    public final AlertDialog dialog;

    public RecordMoveResultTask(RecordsActivity activity, boolean success, String path, ArrayList items, int position, AlertDialog dialog) {
        this.activity = activity;
        this.success = success;
        this.path = path;
        this.items = items;
        this.position = position;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        String message;

        if (success) {
            // Ask the media scanner to index the file
            activity.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(path))));

            // Remove item from list and refresh the filtered adapter
            items.remove(position);
            activity.recordsAdapter.getFilter().filter(activity.searchQuery);

            // The success message is formatted with the destination path.
            message = activity.getString(R.string.open_menu_MoveToGallery_Success, path);
        } else {
            message = activity.getString(R.string.open_menu_MoveToGallery_Failed);
        }

        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        dialog.dismiss();
    }
}
