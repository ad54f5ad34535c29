/*
 * Shows SettingsFragment as the screen's whole content, switching to the dark theme when the
 * "useDarkTheme" flag in the "DB" preferences is set.
 */
package net.cyravio.free.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.cyravio.free.R;
import net.cyravio.free.aacrk.SettingsFragment;

/**
 * Hosts the settings screen.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before any view is created, so the fragment's views pick it up.
        if (getSharedPreferences("DB", MODE_PRIVATE).getBoolean("useDarkTheme", false)) {
            setTheme(R.style.BlackTheme);
        }
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
