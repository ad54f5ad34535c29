/*
 * Shows or hides a playback bar for BackgroundPlayerService and fills in its title and description
 * lines. While the fragment is resumed, statusReceiver listens for the package-scoped
 * backgroundController action and applies each broadcast to the bar. onResume also reads the
 * service's static mediaName and appName directly, because broadcasts sent while the fragment was
 * paused are never received. The receiver is registered only in onResume, after onCreateView has
 * set the view fields it touches, and is unregistered in onPause.
 */
package net.cyravio.free.aacrk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.google.firebase.heartbeatinfo.NewerApis;

import net.cyravio.free.R;
import net.cyravio.free.mediaservice.BackgroundPlayerService;

import app.proxy.AppUtils;

/**
 * Bar shown while BackgroundPlayerService plays in the background, updated by broadcasts from it.
 */
public class BackgroundControllerFragment extends Fragment {

    /**
     * Any status other than "stopped", including a missing status extra, makes the bar visible.
     * Both text extras are applied in either case, so a broadcast that omits one leaves that line
     * blank.
     */
    public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("stopped".equals(intent.getStringExtra("status"))) {
                backgroundLayout.setVisibility(View.GONE);
            } else {
                backgroundLayout.setVisibility(View.VISIBLE);
            }
            mediaNameView.setText(intent.getStringExtra("mediaName"));
            mediaDescriptionView.setText(intent.getStringExtra("mediaDescription"));
        }
    };
    public RelativeLayout backgroundLayout = null;
    public TextView mediaNameView = null, mediaDescriptionView = null;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The lookups below expect these ids in the inflated layout. The control button is kept in
        // a local variable because only its click listener needs it.
        View view = inflater.inflate(R.layout.ahnkl, container, false);
        backgroundLayout = (RelativeLayout) view.findViewById(R.id.backgroundControllerRelativeLayout);
        ImageButton controlButton = (ImageButton) view.findViewById(R.id.controlButton);
        controlButton.setOnClickListener(new androidx.mediarouter.app.ControllerBarClickListener(this, 3));
        mediaNameView = (TextView) view.findViewById(R.id.mediaName);
        mediaDescriptionView = (TextView) view.findViewById(R.id.mediaDescription);
        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        Context context = getContext();
        if (context != null) {
            IntentFilter intFilt = new IntentFilter();
            // The action is the package name plus a fixed suffix, e.g.
            // com.example.receiver.backgroundController for package com.example.
            intFilt.addAction(context.getPackageName() + ".receiver.backgroundController");
            // Android 13+ requires an explicit export flag when registering
            if (Build.VERSION.SDK_INT >= 33) {
                NewerApis.registerReceiver(context, statusReceiver, intFilt);
            } else {
                context.registerReceiver(statusReceiver, intFilt);
            }
            // Resyncs the bar with any state that changed while no receiver was registered. Here
            // the second line shows the service's appName rather than a broadcast description.
            if (AppUtils.isServiceRunning(context, BackgroundPlayerService.class)) {
                backgroundLayout.setVisibility(View.VISIBLE);
                mediaNameView.setText(BackgroundPlayerService.mediaName);
                mediaDescriptionView.setText(BackgroundPlayerService.appName);
            } else {
                backgroundLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        Context context = getContext();
        if (context != null) {
            // Pairs with the registration in onResume, so the receiver is active only while the
            // fragment is resumed.
            context.unregisterReceiver(statusReceiver);
        }
    }
}
