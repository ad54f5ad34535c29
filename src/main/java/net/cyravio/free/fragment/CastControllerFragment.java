/*
 * Drives a cast controller bar from the device held by CastCommunicationService. While resumed, a
 * timer posts CastUiUpdateRunnable to the UI thread every five seconds, and a receiver opens a
 * confirmation dialog on a ".receiver.showDialog" broadcast. Both stop in onPause. The play button
 * sends pause or play to the device depending on currentPlayerState. The public fields are
 * reachable by the listener and runnable classes that receive this fragment.
 */
package net.cyravio.free.fragment;

import android.app.Activity;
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

import com.connectsdk.service.capability.MediaControl;

import shared.app.base.core.helper.utils.AppUtils;

import player.app.main.cast.CastLayoutClickListener;
import player.app.main.cast.CastUiUpdateRunnable;
import player.app.main.cast.PauseResponseListener;
import player.app.main.cast.PlayResponseListener;
import player.app.main.cast.ShowDialogClickListener;

import java.util.Timer;
import java.util.TimerTask;

import net.cyravio.free.R;
import net.cyravio.free.service.CastCommunicationService;

public class CastControllerFragment extends Fragment {
    public ImageButton playButton;
    public RelativeLayout castControllerRelativeLayout;
    public TextView mediaName;
    private Timer castTimer;
    public boolean isGetMediaInfo = false;
    public boolean isGetPlayState = false;
    /**
     * Starts at -1, which matches no case in the button switch, so clicks do nothing until another
     * object sets it.
     */
    public int currentPlayerState = -1;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The onCreateView method is called when Fragment should create its View object hierarchy, either dynamically or via XML layout inflation.
        View castControllerFragmentView = inflater.inflate(R.layout.fragment_castcontroller, container, false);
        castControllerRelativeLayout = castControllerFragmentView.findViewById(R.id.CastControllerRelativeLayout);
        // Hidden on creation; it shows only once something else changes its visibility.
        castControllerRelativeLayout.setVisibility(View.GONE);
        castControllerRelativeLayout.setOnClickListener(new CastLayoutClickListener(CastControllerFragment.this));

        playButton = castControllerFragmentView.findViewById(R.id.playButton);
        playButton.setOnClickListener(v -> {
            // Clicks are ignored unless a device is present and connected and offers MediaControl.
            if ((CastCommunicationService.connectedDevice != null) && CastCommunicationService.connectedDevice.isConnected()) {
                MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);
                if (mediaControl != null) {
                    switch (currentPlayerState) {
                        // State 2 sends pause and state 3 sends play, each with a listener bound
                        // to this fragment to handle the reply.
                        case 2:
                            mediaControl.pause(new PauseResponseListener(this));
                            break;
                        case 3:
                            mediaControl.play(new PlayResponseListener(this));
                            break;
                        case 10:
                            // In state 10 the icon is switched to play before play is sent with no
                            // response listener.
                            playButton.setImageResource(R.drawable.baseline_play_arrow_white_36);
                            mediaControl.play(null);
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        mediaName = castControllerFragmentView.findViewById(R.id.MediaName);

        // Return the View for the fragment's UI
        return castControllerFragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (castTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and onResume
            // builds a new one.
            castTimer.cancel();
            castTimer = null;
        }
        Context context = getContext();
        if (context != null) {
            try {
                // Unregistering throws if the receiver was not registered, for example when
                // onResume had no context; that is caught and printed.
                context.unregisterReceiver(showDialogBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        castTimer = new Timer();
        // A delay of 0 runs the first update at once. The task runs on the timer's own thread,
        // hence the hop to the UI thread, and it skips the update when the fragment has no
        // activity.
        castTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new CastUiUpdateRunnable(CastControllerFragment.this));
                }
            }
        }, 0, 5000);

        Context context = getContext();
        if (context != null) {
            IntentFilter showDialogIntentFilter = new IntentFilter();
            showDialogIntentFilter.addAction(context.getPackageName() + ".receiver.showDialog");
            context.registerReceiver(showDialogBroadcastReceiver, showDialogIntentFilter);
        }
    }

    private final BroadcastReceiver showDialogBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ShowDialogClickListener onClickListener = new ShowDialogClickListener(CastControllerFragment.this, context);
            // OK uses ShowDialogClickListener built with the receiving context; Cancel has no
            // listener. getString needs the fragment to be attached when the broadcast arrives.
            AppUtils.showDialog(context, getString(R.string.dialogcheckbox_Main_Title), getString(R.string.dialogcheckbox_Main_Message, getString(R.string.app_name)), getString(android.R.string.ok), onClickListener, getString(android.R.string.cancel), null);
        }
    };
}
