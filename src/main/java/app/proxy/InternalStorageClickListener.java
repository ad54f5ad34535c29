/*
 * Closes the chooser dialog that owns the button and opens a new one at the external storage root.
 * The same callback is carried over, so a file picked there still reaches the original caller.
 */
package app.proxy;

import android.app.Activity;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.util.LocalSubtitleCallback;

/** The file chooser's internal storage button: reopens the chooser at the storage root. */
public final class InternalStorageClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final Activity activity;
    public final LocalSubtitleCallback callback;

    public InternalStorageClickListener(AlertDialog dialog, Activity activity, LocalSubtitleCallback callback) {
        this.dialog = dialog;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        // Dismissing before reopening leaves one chooser on screen rather than two stacked ones.
        dialog.dismiss();
        // The root is read from Environment.getExternalStorageDirectory on each click, and "/" is
        // appended to form the chooser's start path.
        FileUtils.showFileChooser(activity, Environment.getExternalStorageDirectory().getAbsolutePath() + "/", callback);
    }
}
