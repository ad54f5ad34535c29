/*
 * Shows a five-slide walkthrough, built with the AppIntro library, that explains how to exempt the
 * app from battery optimization. When the user presses Done, it either closes the walkthrough or
 * opens the system battery-optimization settings screen. Each time the activity returns to the
 * foreground, onResume asks AppUtils again whether the exemption is granted and, if so, shows a
 * congratulations dialog. The user therefore leaves for system settings from onDonePressed and
 * sees the result in onResume when they come back.
 */
package net.cyravio.free.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

import shared.common.base.support.ui.utils.AppUtils;

import player.app.core.listeners.CloseDialogListener;
import player.app.core.listeners.DialogOkListener;

import net.cyravio.free.R;

public class BatteryOptimization extends AppIntro
{


        @Override
        public void onCreate(@Nullable Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // Full-screen mode and the hidden action bar leave the whole window to the slides; the
            // null check covers themes that supply no support action bar.
            AppUtils.setFullScreen(true, getWindow());

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setElevation(0f);
                actionBar.hide();
            }

            // The arguments are title, title typeface, description, description typeface, image,
            // background colour, title colour and description colour; every slide uses the primary
            // colour behind white text.
            addSlide(AppIntroFragment.newInstance(getString(R.string.batteryoptimizations_Step1_Title), "NORMAL", getString(R.string.batteryoptimizations_Step1_Message), "NORMAL", R.drawable.bo_step1, ContextCompat.getColor(this, R.color.colorPrimary), ContextCompat.getColor(this, R.color.colorWhite), ContextCompat.getColor(this, R.color.colorWhite)));

            addSlide(AppIntroFragment.newInstance(getString(R.string.batteryoptimizations_Step2_Title), "NORMAL", getString(R.string.batteryoptimizations_Step2_Message), "NORMAL", R.drawable.bo_step2, ContextCompat.getColor(this, R.color.colorPrimary), ContextCompat.getColor(this, R.color.colorWhite), ContextCompat.getColor(this, R.color.colorWhite)));

            addSlide(AppIntroFragment.newInstance(getString(R.string.batteryoptimizations_Step3_Title), "NORMAL", getString(R.string.batteryoptimizations_Step3_Message), "NORMAL", R.drawable.bo_step2, ContextCompat.getColor(this, R.color.colorPrimary), ContextCompat.getColor(this, R.color.colorWhite), ContextCompat.getColor(this, R.color.colorWhite)));

            addSlide(AppIntroFragment.newInstance(getString(R.string.batteryoptimizations_Step4_Title), "NORMAL", getString(R.string.batteryoptimizations_Step4_Message), "NORMAL", R.drawable.bo_step4, ContextCompat.getColor(this, R.color.colorPrimary), ContextCompat.getColor(this, R.color.colorWhite), ContextCompat.getColor(this, R.color.colorWhite)));

            // The fifth message is a format string whose placeholder is filled with the app name.
            addSlide(AppIntroFragment.newInstance(getString(R.string.batteryoptimizations_Step5_Title), "NORMAL", getString(R.string.batteryoptimizations_Step5_Message, getString(R.string.app_name)), "NORMAL", R.drawable.bo_step5, ContextCompat.getColor(this, R.color.colorPrimary), ContextCompat.getColor(this, R.color.colorWhite), ContextCompat.getColor(this, R.color.colorWhite)));

            setBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            setSeparatorColor(ContextCompat.getColor(this, R.color.colorWhite));

            // With no skip button the user can only page forward with the progress button and
            // finish with Done.
            showSkipButton(false);
            setProgressButtonEnabled(true);

            // Button presses give a short vibration, using the library's intensity value of 30.
            setVibrate(true);
            setVibrateIntensity(30);
        }

        @Override
        public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment)
        {
            // No per-slide behaviour is added; the override only delegates.
            super.onSlideChanged(oldFragment, newFragment);
        }


        @Override
        public void onResume()
        {
            super.onResume();

            // This runs on every resume, including the first one, so a user who is already exempt
            // sees the congratulations dialog as soon as the walkthrough opens.
            if (AppUtils.isBatteryOptimizationIgnored(this))
            {
                CloseDialogListener listener = new CloseDialogListener(this);

                AppUtils.showDialog(this, getString(R.string.batteryoptimizations_Congratulations_Title), getString(R.string.batteryoptimizations_Congratulations_Message), getString(android.R.string.ok), listener, null, null);
            }
        }

        @Override
        public void onDonePressed(Fragment currentFragment)
        {
            super.onDonePressed(currentFragment);
            // The battery-optimization exemption only exists from Android M (API 23); on older
            // versions Done does nothing beyond the superclass call, and the walkthrough stays
            // open.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (AppUtils.isBatteryOptimizationIgnored(this))
                {
                    // An already exempt app needs no settings change, so Done simply closes the
                    // walkthrough.
                    finish();
                }
                else
                {
                    try
                    {
                        // This action opens the system list of apps where the user picks this one;
                        // the result is checked again in onResume when they return.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        // A device with no activity for this action makes startActivity throw, so
                        // an error dialog is shown in place of the settings screen.
                        DialogOkListener listener = new DialogOkListener(this);

                        AppUtils.showDialog(this, getString(R.string.batteryoptimizations_Error_Title), getString(R.string.batteryoptimizations_Error_Message), getString(android.R.string.ok), listener, null, null);

                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onSkipPressed(Fragment currentFragment)
        {
            // Skip is hidden by showSkipButton(false), so this override only delegates.
            super.onSkipPressed(currentFragment);

        }
    }
