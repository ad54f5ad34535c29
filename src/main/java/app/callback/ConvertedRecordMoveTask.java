package app.callback;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.cyravio.free.ui.RecordsActivity;
import app.proxy.FileUtils;

/**
 * Background step of moving a record: move to the target name, then delete the source folder, and
 * post the result to the UI thread.
 */
public final class ConvertedRecordMoveTask implements Runnable {
    public final RecordsActivity activity;
    public final String sourcePath;
    public final String fileName;
    public final File file;
    public final List items;
    public final int position;
    public final AlertDialog dialog;

    public ConvertedRecordMoveTask(RecordsActivity activity, String sourcePath, String fileName, File file, ArrayList items, int position, AlertDialog dialog) {
        this.activity = activity;
        this.sourcePath = sourcePath;
        this.fileName = fileName;
        this.file = file;
        this.items = items;
        this.position = position;
        this.dialog = dialog;
    }

    /**
     * Runs on a background thread. The file work blocks, and the list and adapter are touched only
     * in ConvertedRecordMoveResultTask on the UI thread.
     */
    @Override
    public void run() {
        // The folder is deleted only if the move succeeded, because && short-circuits; a failed
        // move keeps the source.
        final boolean success = FileUtils.moveFile(sourcePath, fileName) && FileUtils.deleteRecursive(file.getParent());

        // The parent folder of file is deleted, not sourcePath. fileName is passed on as both the
        // path to scan and the path to show.
        activity.runOnUiThread(new ConvertedRecordMoveResultTask(activity, success, fileName, (ArrayList) items, position, dialog));
    }
}
