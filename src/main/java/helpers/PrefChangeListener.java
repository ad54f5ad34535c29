package helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import net.cyravio.free.ui.MainActivity;

/**
 * Settings switches: mode 0 asks for the phone state permission that auto stop needs, mode 1
 * restarts the main screen so the new theme applies.
 */
public final class PrefChangeListener implements Preference.OnPreferenceChangeListener {
    public final Fragment fragment;
    public final Activity activity;
    public final int mode;

    public PrefChangeListener(Fragment fragment, Activity activity, int mode) {
        this.fragment = fragment;
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (mode) {
            case 0:
                if ((Boolean) newValue) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                }
                return true;
            default:
                // The switch stores its value when this returns, before the new screen starts
                Intent intent = new Intent(activity, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                return true;
        }
    }
}
