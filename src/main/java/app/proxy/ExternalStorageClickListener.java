/*
 * Closes the chooser dialog that owns the button and opens a new chooser under the stored path.
 * The same callback is passed on, so a file picked in the new chooser still reaches the original
 * caller.
 */
package app.proxy;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.util.LocalSubtitleCallback;

/** The file chooser's SD card button: reopens the chooser at the card's path. */
public final class ExternalStorageClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final Activity activity;
    public final String path;
    public final LocalSubtitleCallback callback;

    public ExternalStorageClickListener(AlertDialog dialog, Activity activity, String path, LocalSubtitleCallback callback) {
        this.dialog = dialog;
        this.activity = activity;
        // Kept without a trailing separator; onClick appends "/" before reopening the chooser.
        this.path = path;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        // The old dialog is dismissed first, so the new chooser does not open on top of it.
        dialog.dismiss();
        FileUtils.showFileChooser(activity, path + "/", callback);
    }
}
