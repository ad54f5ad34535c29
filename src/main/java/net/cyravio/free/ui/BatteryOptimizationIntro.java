/*
 * Guides the user through five slides about exempting the app from battery optimizations, then
 * checks the result each time the screen returns to the foreground. onCreate builds and styles the
 * slides. onDonePressed opens the system battery optimization settings while AppUtils still
 * reports the app as optimized. onResume shows a congratulation dialog once
 * AppUtils.isIgnoringBatteryOptimizations returns true. Opening settings does not finish the
 * activity, so coming back from settings triggers onResume and repeats the check.
 */
package net.cyravio.free.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroFragment;

import net.cyravio.free.R;

import app.callback.GenericClickListener;

import app.proxy.AppUtils;

public class BatteryOptimizationIntro extends AppIntro
{
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The action bar is hidden so the slide pager fills the screen; the null check covers
        // themes that supply no support action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
            actionBar.setElevation(0);
        }

        addSlide(AppIntroFragment.createInstance(
                getString(R.string.batteryoptimizations_Step1_Title),
                getString(R.string.batteryoptimizations_Step1_Message),
                R.drawable.aepce,
                R.color.colorPrimary,
                R.color.colorWhite,
                R.color.colorWhite
        ));

        addSlide(AppIntroFragment.createInstance(
                getString(R.string.batteryoptimizations_Step2_Title),
                getString(R.string.batteryoptimizations_Step2_Message),
                R.drawable.aetnp,
                R.color.colorPrimary,
                R.color.colorWhite,
                R.color.colorWhite
        ));

        addSlide(AppIntroFragment.createInstance(
                getString(R.string.batteryoptimizations_Step3_Title),
                getString(R.string.batteryoptimizations_Step3_Message),
                R.drawable.aetnp,
                R.color.colorPrimary,
                R.color.colorWhite,
                R.color.colorWhite
        ));

        addSlide(AppIntroFragment.createInstance(
                getString(R.string.batteryoptimizations_Step4_Title),
                getString(R.string.batteryoptimizations_Step4_Message),
                R.drawable.aezvg,
                R.color.colorPrimary,
                R.color.colorWhite,
                R.color.colorWhite
        ));

        // The fifth message is a format string that receives the app name as its first argument,
        // so that resource must keep a matching placeholder.
        addSlide(AppIntroFragment.createInstance(
                getString(R.string.batteryoptimizations_Step5_Title),
                getString(R.string.batteryoptimizations_Step5_Message, getString(R.string.app_name)),
                R.drawable.afavf,
                R.color.colorPrimary,
                R.color.colorWhite,
                R.color.colorWhite
        ));

        setBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        setSeparatorColor(ContextCompat.getColor(this, R.color.colorWhite));
        setProgressBarVisibility(true);
        // Skipping is turned off, so the user pages through the slides to reach Done instead of
        // jumping past them; each button press vibrates for 30 milliseconds.
        setSkipButtonEnabled(false);
        setVibrate(true);
        setVibrateDuration(30);
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        // This also runs on the first resume right after onCreate, so a user who is already exempt
        // sees the dialog at once; GenericClickListener with code 0 handles its OK button.
        if (AppUtils.isIgnoringBatteryOptimizations(this))
        {
            AppUtils.showDialog(this, getString(R.string.batteryoptimizations_Congratulations_Title), getString(R.string.batteryoptimizations_Congratulations_Message), getString(android.R.string.ok), new GenericClickListener(this, 0), null, null);
        }
    }

    @Override
    public final void onDonePressed(Fragment currentFragment)
    {
        super.onDonePressed(currentFragment);

        // Send the user to the system settings while the app is still battery optimized
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !AppUtils.isIgnoringBatteryOptimizations(this))
        {
            // The action string is the value of
            // Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS; if no activity handles it,
            // startActivity throws, the exception is discarded and the intro stays open.
            try
            {
                Intent intent = new Intent();
                intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                startActivity(intent);
            }
            catch (Exception ignored)
            {
            }
        }
        else
        {
            // This branch runs below API 23, or once AppUtils reports the app as ignoring
            // optimizations; it is the only place where Done closes the intro.
            finish();
        }
    }
}
