/*
 * Moves a record file to a new path on a worker thread, then deletes the record's folder, and
 * posts RecordMoveResultTask to the UI thread with the outcome, the list, the index and the
 * progress dialog.
 */
package app.callback;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.cyravio.free.ui.RecordsActivity;

import app.proxy.FileUtils;

public final class RecordMoveTask implements Runnable {
    public final RecordsActivity activity;
    public final File file;
    public final String name;
    public final List records;
    public final int position;
    public final AlertDialog dialog;

    public RecordMoveTask(RecordsActivity activity, File file, String name, ArrayList records, int index, AlertDialog dialog) {
        this.activity = activity;
        this.file = file;
        this.name = name;
        this.records = records;
        this.position = index;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        RecordsActivity activity = this.activity;
        // The && means the folder is deleted only if the move succeeded; if either step fails,
        // success is false.
        boolean success = FileUtils.moveFile(file.getAbsolutePath(), name) && FileUtils.deleteRecursive(file.getParent());
        activity.runOnUiThread(new RecordMoveResultTask(activity, success, name, (ArrayList) records, position, dialog));
    }
}
