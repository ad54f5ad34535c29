/*
 * Runs a three-slide intro that asks for external storage read and write access and closes only
 * once both are granted. onCreate builds the slides and sets up the pager, tying the permission
 * request to one slide. onDonePressed checks both permissions; if either is missing it shows a
 * dialog whose OK and Cancel handlers are separate listener objects given this activity, and the
 * intro stays open.
 */
package net.cyravio.free.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

import helpers.app.common.ui.window.util.AppUtils;

import app.iptv.core.listeners.PermissionDialogCancelListener;
import app.iptv.core.listeners.PermissionDialogOkListener;

import net.cyravio.free.R;

public class PermissionSettings extends AppIntro {

    //region Override
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.applyWindowStyle(true, getWindow());

        // Hiding the action bar leaves the full screen to the slides; the null check covers a
        // theme that has no action bar.
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
            actionBar.hide();
        }

        // The slides appear in the order they are added. The title and description use the
        // "NORMAL" typeface string, and all slides share the primary background with white text.
        addSlide(AppIntroFragment.newInstance(getString(R.string.permissionsettings_Welcome_Title), "NORMAL",
            getString(R.string.permissionsettings_Welcome_Description), "NORMAL", R.drawable.splash_logo, ContextCompat.getColor(this, R.color.colorPrimary),
            ContextCompat.getColor(this, R.color.colorWhite), ContextCompat.getColor(this, R.color.colorWhite)));
        addSlide(AppIntroFragment.newInstance(getString(R.string.permissionsettings_Permission_Title_02), "NORMAL",
            getString(R.string.permissionsettings_Permission_Description_02), "NORMAL", R.drawable.bo_step2, ContextCompat.getColor(this, R.color.colorPrimary),
            ContextCompat.getColor(this, R.color.colorWhite), ContextCompat.getColor(this, R.color.colorWhite)));
        addSlide(AppIntroFragment.newInstance(getString(R.string.permissionsettings_Permission_Title_04), "NORMAL",
            getString(R.string.permissionsettings_Permission_Description_04), "NORMAL", R.drawable.bo_step2, ContextCompat.getColor(this, R.color.colorPrimary),
            ContextCompat.getColor(this, R.color.colorWhite), ContextCompat.getColor(this, R.color.colorWhite)));

        setBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        setSeparatorColor(ContextCompat.getColor(this, R.color.colorWhite));
        // With skip hidden and the progress button on, the way out of the intro is the done
        // button, which leads to the permission check below.
        showSkipButton(false);
        setProgressButtonEnabled(true);
        setVibrate(true);
        setVibrateIntensity(30);

        // AppIntro asks for both storage permissions when the user reaches slide number 2, not at
        // launch.
        askForPermissions(
            new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            }, 2);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        // Both permissions must be granted to finish. If either is denied, the dialog opens
        // instead and the intro stays on screen.
        if (ContextCompat.checkSelfPermission(PermissionSettings.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(PermissionSettings.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            PermissionSettings.this.finish();
        } else {
            PermissionDialogOkListener positiveFunc = new PermissionDialogOkListener(this);
            PermissionDialogCancelListener negativeFunc = new PermissionDialogCancelListener(this);

            AppUtils.showDialog(
                PermissionSettings.this,
                getString(R.string.permissionsettings_Permission_Title_05),
                getString(R.string.permissionsettings_Permission_Description_05),
                getString(android.R.string.ok),
                positiveFunc,
                getString(android.R.string.cancel),
                negativeFunc);
        }
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
    }
    //endregion
}
