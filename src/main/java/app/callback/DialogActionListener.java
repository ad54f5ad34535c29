/*
 * Dialog button handler whose action is fixed by mode. Mode 0 closes the startup screen, mode 1
 * opens either the main screen or the stored update address, and any other mode requests external
 * storage read and write permissions.
 */
package app.callback;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.ActivityCompat;

import net.cyravio.free.ui.StartupActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Activity activity;

    public DialogActionListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            // Modes 0 and 1 cast the activity to StartupActivity, so they may only be used with
            // that activity; any other type throws ClassCastException.
            case 0: {
                ((StartupActivity) activity).finish();
            } break;
            case 1: {
                StartupActivity startupActivity = (StartupActivity) activity;
                String updateServer = startupActivity.preferences.getString("updateServer", "");
                // An unset or empty "updateServer" means there is no update link, so startup
                // continues to the main screen.
                if (updateServer.isEmpty()) {
                    startupActivity.openMainScreen();
                } else {
                    // The stored address is opened with an ACTION_VIEW intent, and the startup
                    // activity then finishes.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(updateServer));
                    activity.startActivity(intent);
                    activity.finish();
                }
            } break;
            default: {
                String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                // Request code 1 identifies this request in the activity's permission result
                // callback.
                ActivityCompat.requestPermissions(activity, permissions, 1);
            }
        }
    }
}
