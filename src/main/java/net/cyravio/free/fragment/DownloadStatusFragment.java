/*
 * Shows a status bar for a running file download or HLS recording while the fragment is in the
 * foreground. On resume it reads the static mediaName and appName of whichever service is running
 * and starts listening for a download status broadcast. On pause it stops listening. The button
 * stops both services, whichever is active, and hides the bar at once.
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
import net.cyravio.free.service.FileDownloadService;
import net.cyravio.free.service.HLSRecordService;

/**
 * Views are set in onCreateView, so the receiver and UpdateUI need the view to exist first.
 */
public class DownloadStatusFragment extends Fragment {
    private RelativeLayout downloadStatusRelativeLayout;
    private TextView description;
    private TextView mediaName;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The onCreateView method is called when Fragment should create its View object hierarchy, either dynamically or via XML layout inflation.
        View downloadStatusFragmentView = inflater.inflate(R.layout.fragment_downloadstatus, container, false);
        downloadStatusRelativeLayout = downloadStatusFragmentView.findViewById(R.id.DownloadStatusRelativeLayout);

        final ImageButton stopButton = downloadStatusFragmentView.findViewById(R.id.playButton);
        stopButton.setOnClickListener(v -> {
            Context context = getContext();
            if (context != null) {
                // Both services are stopped because the bar does not track which one is running;
                // stopping one that is not running has no effect.
                context.stopService(new Intent(getContext(), FileDownloadService.class));
                context.stopService(new Intent(getContext(), HLSRecordService.class));
            }
            // Hidden immediately rather than waiting for a "stopped" broadcast.
            downloadStatusRelativeLayout.setVisibility(View.GONE);
        });

        mediaName = downloadStatusFragmentView.findViewById(R.id.MediaName);
        description = downloadStatusFragmentView.findViewById(R.id.Description);

        // Return the View for the fragment's UI
        return downloadStatusFragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        Context context = getContext();
        if (context != null) {
            try {
                // Throws if the receiver was never registered, such as when onResume had no
                // context; the exception is caught and printed.
                context.unregisterReceiver(downloadStatusBroadcastReceiver);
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
            IntentFilter downloadStatusIntentFilter = new IntentFilter();
            downloadStatusIntentFilter.addAction(context.getPackageName() + ".receiver.downloadStatus");
            context.registerReceiver(downloadStatusBroadcastReceiver, downloadStatusIntentFilter);
            // Catches up on any change missed while the receiver was unregistered.
            UpdateUI(context);
        }
    }

    private void UpdateUI(Context context) {
        // The file download is checked first, so if both services run, its name and app name are
        // shown.
        if (AppUtils.isServiceRunning(context, FileDownloadService.class)) {
            mediaName.setText(FileDownloadService.mediaName);
            description.setText(FileDownloadService.appName);
            downloadStatusRelativeLayout.setVisibility(View.VISIBLE);
        } else if (AppUtils.isServiceRunning(context, HLSRecordService.class)) {
            mediaName.setText(HLSRecordService.mediaName);
            description.setText(HLSRecordService.appName);
            downloadStatusRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            downloadStatusRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * One final instance, so the object unregistered in onPause is the one registered in onResume.
     */
    private final BroadcastReceiver downloadStatusBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("Status");
            // A missing "Status" extra counts as "stopped"; any other value shows the bar. The
            // text comes from "MediaName" and "Description" and is set in either case.
            if (status == null || status.equals("stopped")) {
                downloadStatusRelativeLayout.setVisibility(View.GONE);
            } else {
                downloadStatusRelativeLayout.setVisibility(View.VISIBLE);
            }
            mediaName.setText(intent.getStringExtra("MediaName"));
            description.setText(intent.getStringExtra("Description"));
        }
    };
}
