/*
 * Builds the settings screen from an XML resource and stores its values in the "DB" preferences
 * file, which other parts of the app also read. onCreate attaches change listeners to the
 * autoStop, custom user agent, dark theme and grid view entries, each only if its key is found.
 * The autoStop switch mirrors the phone state permission and is evaluated again in onResume, since
 * the permission can be granted outside this screen.
 */
package net.cyravio.free.aacrk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.activity.result.MultiListener;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import net.cyravio.free.R;

import helpers.PrefChangeListener;

public class SettingsFragment extends PreferenceFragmentCompat {

    public SwitchPreferenceCompat autoStopPreference = null;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must come before setPreferencesFromResource so the loaded entries read and save their
        // values in "DB" instead of the default preferences file.
        getPreferenceManager().setSharedPreferencesName("DB");
        setPreferencesFromResource(R.xml.aiwxu, rootKey);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // PreferenceFragmentCompat calls onCreatePreferences from super.onCreate, so
        // findPreference below already sees the inflated entries.
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if ((autoStopPreference = (SwitchPreferenceCompat) findPreference("autoStop")) != null) {
                // The option is only offered while the phone state permission is missing
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    // The checked state is set from the permission, overwriting whatever value was
                    // stored for autoStop.
                    autoStopPreference.setChecked(true);
                    autoStopPreference.setVisible(false);
                } else {
                    autoStopPreference.setChecked(false);
                    autoStopPreference.setVisible(true);
                }
                autoStopPreference.setOnPreferenceChangeListener(new PrefChangeListener(this, activity, 0));
            }
            EditTextPreference editTextPreference = findPreference("defaultUserAgent");
            SwitchPreferenceCompat switchPreference = findPreference("useCustomUserAgent");
            if (editTextPreference != null && switchPreference != null) {
                // The user agent field starts visible only when the custom user agent switch is
                // on.
                editTextPreference.setVisible(switchPreference.isChecked());
                switchPreference.setOnPreferenceChangeListener(new MultiListener(editTextPreference, 12));
            }
            switchPreference = findPreference("useDarkTheme");
            if (switchPreference != null) {
                switchPreference.setOnPreferenceChangeListener(new PrefChangeListener(this, activity, 1));
            }
            switchPreference = findPreference("useGridView");
            if (switchPreference != null) {
                switchPreference.setOnPreferenceChangeListener(new androidx.media3.exoplayer.analytics.GridViewChangeListener(13, this, activity));
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // This depends on onCreate having found the autoStop entry; if it was not found,
            // autoStopPreference is still null here.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                autoStopPreference.setChecked(true);
                autoStopPreference.setVisible(false);
            } else {
                autoStopPreference.setChecked(false);
                autoStopPreference.setVisible(true);
            }
        }
    }
}
