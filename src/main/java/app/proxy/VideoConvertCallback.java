package app.proxy;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;

import java.io.File;

/**
 * End of a record's conversion: on success the playlist and its segments are deleted and the
 * callback gets the exported file (OpenTask); a cancel only closes the dialog, an error also says so.
 */
public final class VideoConvertCallback implements ExecuteCallback {
    public final File source;
    public final File target;
    public final Activity activity;
    public final AlertDialog dialog;
    public final MediaUtils.PathCallback callback;

    public VideoConvertCallback(File source, File target, Activity activity, AlertDialog dialog, MediaUtils.PathCallback callback) {
        this.source = source;
        this.target = target;
        this.activity = activity;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final void apply(long executionId, int returnCode) {
        // Dialog work is posted to the UI thread because apply may run off it.
        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            // On success, the file work runs on a new thread rather than the UI thread.
            new Thread(new OpenTask(source, target, activity, dialog, callback)).start();
        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
            // The two DismissDialogTask constructors differ only in argument order: (activity,
            // dialog) for a cancel, (dialog, activity) for an error.
            activity.runOnUiThread(new DismissDialogTask(activity, dialog));
        } else {
            activity.runOnUiThread(new DismissDialogTask(dialog, activity));
        }
    }
}
