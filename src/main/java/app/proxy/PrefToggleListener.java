/*
 * Saves a toggle's checked state to SharedPreferences. The int mode chooses how target is
 * interpreted and what gets written.
 */
package app.proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

public final class PrefToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final Object target;
    public final String key;

    public PrefToggleListener(Object target, String key, int mode) {
        this.mode = mode;
        this.target = target;
        this.key = key;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (mode) {
            case 0:
                // In mode 0, target must be a SharedPreferences object, or the cast throws. A
                // check stores key under "transcodeDeviceKey", and an uncheck stores "".
                SharedPreferences prefs = (SharedPreferences) target;
                prefs.edit().putString("transcodeDeviceKey", isChecked ? key : "").apply();
                break;
            default:
                // In any other mode, target must be a Context. The boolean is stored under key in
                // the private "DB" preferences.
                Context context = (Context) target;
                SharedPreferences p = context.getSharedPreferences("DB", 0);
                SharedPreferences.Editor editor = p.edit();
                editor.putBoolean(key, isChecked);
                editor.apply();
                break;
        }
    }
}
