/*
 * Handles taps on three menu buttons of the main activity, with mode choosing the action. Mode 0
 * opens the records screen if storage permission is held, and otherwise asks for it. Mode 1 asks
 * the user to confirm a server change. Any other mode opens settings.
 */
package app.callback;

import android.content.Intent;
import android.view.View;

import net.cyravio.free.R;
import net.cyravio.free.ui.MainActivity;
import net.cyravio.free.ui.RecordsActivity;
import net.cyravio.free.ui.SettingsActivity;

import app.proxy.AppUtils;
import app.proxy.MediaUtils;

public final class MenuClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public MenuClickListener(MainActivity activity, int index) {
        this.mode = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        MainActivity activity;
        switch (mode) {
            case 0:
                activity = this.activity;
                if (MediaUtils.hasStoragePermission(activity)) {
                    activity.startActivity(new Intent(activity, RecordsActivity.class));
                } else {
                    MediaUtils.showPermissionDialog(activity);
                }
                return;
            case 1:
                activity = this.activity;
                // Only the OK button has a listener (MainMenuClickListener with index 2), so
                // Cancel just closes the dialog with no further action.
                AppUtils.showDialog(activity, activity.getString(R.string.action_ChangeServer), activity.getString(R.string.main_exit_ChangeServer), activity.getString(android.R.string.ok), new MainMenuClickListener(activity, 2), activity.getString(android.R.string.cancel), null);
                return;
            default:
                activity = this.activity;
                activity.startActivity(new Intent(activity, SettingsActivity.class));
        }
    }
}
