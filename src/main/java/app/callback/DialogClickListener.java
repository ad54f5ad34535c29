/*
 * Handles the license dialog buttons. Mode 0 records acceptance in preferences and relaunches
 * StartupActivity, and any other mode closes the screen.
 */
package app.callback;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import net.cyravio.free.R;
import net.cyravio.free.ui.StartupActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final StartupActivity activity;

    public DialogClickListener(StartupActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                SharedPreferences.Editor editor = activity.preferences.edit();
                // The acceptance flag uses the key text read from the license_agreement_LastUpdate
                // string resource.
                editor.putBoolean(activity.getString(R.string.license_agreement_LastUpdate), true);
                // commit writes synchronously and returns false on failure. In that case the
                // dialog action does nothing, and no restart or finish happens.
                if (editor.commit()) {
                    activity.startActivity(new Intent(activity, StartupActivity.class));
                    activity.finish();
                }
            } break;
            default: {
                activity.finish();
            }
        }
    }
}
