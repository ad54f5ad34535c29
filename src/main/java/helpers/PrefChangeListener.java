package helpers;

import android.Manifest;
import android.app.Activity;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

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
                // Only switching on asks; switching off needs no permission.
                if ((Boolean) newValue) {
                    // Request code 1 comes back in the activity's onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                }
                // True saves the new value even before the permission is granted, or if it is
                // denied.
                return true;
            default:
                // Every mode but 0 goes to a GridViewChangeListener of kind 13, whose answer
                // decides whether the value is saved.
                return new androidx.media3.exoplayer.analytics.GridViewChangeListener(13, fragment, activity).onPreferenceChange(preference, newValue);
        }
    }
}
