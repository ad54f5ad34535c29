/*
 * Shows a small bar for the background player service while the fragment is in the foreground. On
 * resume it reads the service's static mediaName and fullTitle once, then follows a status
 * broadcast for live changes. On pause it stops listening, so updates sent while paused are caught
 * only by the next resume read. The bar's button stops the service and hides the bar at once.
 */
package net.cyravio.free.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import shared.app.base.core.helper.utils.AppUtils;

import net.cyravio.free.R;
import net.cyravio.free.playertype.BackgroundPlayer;

/**
 * These are set in onCreateView and used by the receiver and UpdateUI, so both need the view to
 * exist first.
 */
public class BackgroundControllerFragment extends Fragment {
    private RelativeLayout backgroundControllerRelativeLayout;
    private TextView description;
    private TextView mediaName;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The onCreateView method is called when Fragment should create its View object hierarchy, either dynamically or via XML layout inflation.
        View backgroundControllerFragmentView = inflater.inflate(R.layout.fragment_backgroundcontroller, container, false);
        backgroundControllerRelativeLayout = backgroundControllerFragmentView.findViewById(R.id.BackgroundControllerRelativeLayout);

        final ImageButton stopButton = backgroundControllerFragmentView.findViewById(R.id.playButton);
        stopButton.setOnClickListener(v -> {
            Context context = getContext();
            if (context != null) {
                // The bar is hidden right away below instead of waiting for a "stopped" broadcast
                // from the service.
                context.stopService(new Intent(getContext(), BackgroundPlayer.class));
            }
            backgroundControllerRelativeLayout.setVisibility(View.GONE);
        });

        mediaName = backgroundControllerFragmentView.findViewById(R.id.MediaName);
        description = backgroundControllerFragmentView.findViewById(R.id.Description);

        // Return the View for the fragment's UI
        return backgroundControllerFragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        Context context = getContext();
        if (context != null) {
            try {
                // Unregistering a receiver that was never registered throws, for example when
                // onResume had no context; the exception is caught and printed.
                context.unregisterReceiver(backgroundControllerBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        if (context != null) {
            IntentFilter backgroundIntentFilter = new IntentFilter();
            // The action is prefixed with the app's package name, so senders must build the same
            // string.
            backgroundIntentFilter.addAction(context.getPackageName() + ".receiver.backgroundPlayerStatus");
            context.registerReceiver(backgroundControllerBroadcastReceiver, backgroundIntentFilter);
            // Reading the service state here covers changes made while the receiver was
            // unregistered.
            UpdateUI(context);
        }
    }

    private void UpdateUI(Context context) {
        // Shows the bar only while the service is running; otherwise it hides it and leaves the
        // old text in place.
        if (AppUtils.isServiceRunning(context, BackgroundPlayer.class)) {
            mediaName.setText(BackgroundPlayer.mediaName);
            description.setText(BackgroundPlayer.fullTitle);
            backgroundControllerRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            backgroundControllerRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * One final instance, so the object registered in onResume is the same one unregistered in
     * onPause.
     */
    private final BroadcastReceiver backgroundControllerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("Status");
            // A missing "Status" extra is treated like "stopped"; any other value shows the bar.
            // The texts are updated in both cases, from "MediaName" and "FullTitle".
            if (status == null || status.equals("stopped")) {
                backgroundControllerRelativeLayout.setVisibility(View.GONE);
            } else {
                backgroundControllerRelativeLayout.setVisibility(View.VISIBLE);
            }
            mediaName.setText(intent.getStringExtra("MediaName"));
            description.setText(intent.getStringExtra("FullTitle"));
        }
    };
}
