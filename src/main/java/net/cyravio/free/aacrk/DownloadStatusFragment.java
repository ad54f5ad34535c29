/*
 * Shows or hides a status bar for file downloads and HLS recordings. statusReceiver applies each
 * downloadStatus broadcast that arrives while the fragment is resumed. onResume registers the
 * receiver and then reads static fields of FileDownloadService or HlsRecordService directly, since
 * broadcasts sent while paused are missed. onPause unregisters the receiver. What the control
 * button does on click is left to a listener created with this fragment.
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

import com.github.appintro.ControlButtonListener;
import com.google.firebase.heartbeatinfo.NewerApis;

import net.cyravio.free.R;
import net.cyravio.free.cast.FileDownloadService;
import net.cyravio.free.cast.HlsRecordService;

import app.proxy.AppUtils;

public class DownloadStatusFragment extends Fragment {

    /**
     * Any status except "stopped", including a missing one, shows the bar. Both text extras are
     * applied regardless, and an extra that is missing blanks its view.
     */
    public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("stopped".equals(intent.getStringExtra("status"))) {
                downloadStatusLayout.setVisibility(View.GONE);
            } else {
                downloadStatusLayout.setVisibility(View.VISIBLE);
            }
            mediaNameView.setText(intent.getStringExtra("mediaName"));
            mediaDescriptionView.setText(intent.getStringExtra("mediaDescription"));
        }
    };
    public RelativeLayout downloadStatusLayout = null;
    public TextView mediaNameView = null, mediaDescriptionView = null;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The lookups below expect these ids in the layout. The fields are set before onResume
        // registers the receiver that writes to them.
        View view = inflater.inflate(R.layout.ahrjq, container, false);
        downloadStatusLayout = (RelativeLayout) view.findViewById(R.id.downloadStatusRelativeLayout);
        ImageButton controlButton = (ImageButton) view.findViewById(R.id.controlButton);
        controlButton.setOnClickListener(new ControlButtonListener(this, 2));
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
            // The action is the package name plus ".receiver.downloadStatus", e.g.
            // com.example.receiver.downloadStatus.
            intFilt.addAction(context.getPackageName() + ".receiver.downloadStatus");
            // Android 13+ requires an explicit export flag when registering
            if (Build.VERSION.SDK_INT >= 33) {
                NewerApis.registerReceiver(context, statusReceiver, intFilt);
            } else {
                context.registerReceiver(statusReceiver, intFilt);
            }
            // FileDownloadService is checked first, so if both services run its details win. Only
            // when it is not running is HlsRecordService checked, and that branch shows recordName
            // in place of a media name.
            if (AppUtils.isServiceRunning(context, FileDownloadService.class)) {
                downloadStatusLayout.setVisibility(View.VISIBLE);
                mediaNameView.setText(FileDownloadService.mediaName);
                mediaDescriptionView.setText(FileDownloadService.appName);
            } else if (AppUtils.isServiceRunning(context, HlsRecordService.class)) {
                downloadStatusLayout.setVisibility(View.VISIBLE);
                mediaNameView.setText(HlsRecordService.recordName);
                mediaDescriptionView.setText(HlsRecordService.appName);
            } else {
                downloadStatusLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        Context context = getContext();
        if (context != null) {
            // Pairs with the registration in onResume, so broadcasts update the bar only while the
            // fragment is resumed.
            context.unregisterReceiver(statusReceiver);
        }
    }
}
