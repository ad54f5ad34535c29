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

/**
 * Runs on the UI thread with the outcome from ConvertedRecordMoveTask; on success it indexes the moved file
 * and removes the record at position from the list.
 */
public final class ConvertedRecordMoveResultTask implements Runnable {
    public final RecordsActivity activity;
    public final boolean success;
    public final String path;
    public final List items;
    public final int position;
    public final AlertDialog dialog;

    /**
     * position must still be the record's index in items when this runs.
     */
    public ConvertedRecordMoveResultTask(RecordsActivity activity, boolean success, String path, ArrayList items, int position, AlertDialog dialog) {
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

        // items.remove takes an int here, so it removes by index. A stale index removes a
        // different record or throws IndexOutOfBoundsException. On failure the list is left
        // unchanged.
        if (success) {
            // Ask the media scanner to index the file
            activity.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(path))));

            // Remove item from list and refresh the filtered adapter
            items.remove(position);
            // The filter is rerun with the current query so the shown items follow the backing
            // list.
            activity.recordsAdapter.getFilter().filter(activity.searchQuery);

            // path is the destination name given by ConvertedRecordMoveTask, and it is shown in
            // the message.
            message = activity.getString(R.string.open_menu_MoveToGallery_Success, path);
        } else {
            message = activity.getString(R.string.open_menu_MoveToGallery_Failed);
        }

        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        // The progress dialog is closed whatever the outcome.
        dialog.dismiss();
    }
}
