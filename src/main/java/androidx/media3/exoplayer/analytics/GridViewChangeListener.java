package androidx.media3.exoplayer.analytics;

import android.app.Activity;
import android.content.Intent;

import androidx.preference.Preference;

import net.cyravio.free.ui.MainActivity;

/**
 * Preference listener picked by kind: 13 is SettingsFragment's "useGridView" switch, given the
 * fragment and its activity. MainActivity reads the switch only when it is created, so the main
 * screen is started again.
 */
public final class GridViewChangeListener implements Preference.OnPreferenceChangeListener {
    public final int kind;
    public final Object fragment;
    public final Object activity;

    public GridViewChangeListener(int kind, Object fragment, Object activity) {
        this.kind = kind;
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // The switch stores its value when this returns, before the new screen starts
        Activity activity = (Activity) this.activity;
        // The kind and fragment fields are never read, so every change of the switch restarts the
        // main screen.
        Intent intent = new Intent(activity, MainActivity.class);
        // NEW_TASK with CLEAR_TASK finishes the task's current activities, including this settings
        // screen, so MainActivity becomes the only one left.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        return true;
    }
}
