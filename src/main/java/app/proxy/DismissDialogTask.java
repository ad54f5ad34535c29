/*
 * Runnable that closes a dialog when posted to the UI thread, for example through runOnUiThread in
 * StreamLaunchTask; the constructor's argument order fixes mode, and run picks its behaviour from
 * it.
 */
package app.proxy;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

public final class DismissDialogTask implements Runnable {
    public final int mode;
    public final Activity activity;
    public final AlertDialog dialog;

    /**
     * Activity-first order selects mode 0, which dismisses only while the activity is not
     * finishing.
     */
    public DismissDialogTask(Activity activity, AlertDialog dialog) {
        this.mode = 0;
        this.activity = activity;
        this.dialog = dialog;
    }

    /**
     * Dialog-first order selects mode 1, which always dismisses and then shows a long "Error"
     * toast.
     */
    public DismissDialogTask(AlertDialog dialog, Activity activity) {
        this.mode = 1;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                if (!activity.isFinishing()) {
                    dialog.dismiss();
                }
                break;
            }
            case 1: {
                dialog.dismiss();
                Toast.makeText(activity, "Error", Toast.LENGTH_LONG).show();
                break;
            }
        }
    }
}
