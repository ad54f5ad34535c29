/*
 * Drives a cast controller bar and shows a battery-optimization warning when asked to. While the
 * fragment is resumed, a Timer posts a refresh task to the UI thread every 2.5 seconds, and
 * dialogReceiver listens for the package-scoped batteryOptimizationDialog action. Both are set up
 * in onResume and torn down in onPause. The public controlButton field is also written by
 * PlayStateListener and PauseStateListener, which swap its icon after a command succeeds. The bar
 * starts hidden each time the view is created.
 */
package net.cyravio.free.aacrk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.app.ControllerBarClickListener;

import java.util.Timer;
import java.util.TimerTask;

import net.cyravio.free.R;

import app.callback.PairingDialogListener;

import app.proxy.PrefToggleListener;
import app.proxy.AppUtils;

import com.google.firebase.heartbeatinfo.NewerApis;

public class CastControllerFragment extends Fragment {

    // Shows the battery optimization dialog unless the user chose to skip it
    public final BroadcastReceiver dialogReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String title = getString(R.string.dialogcheckbox_Main_Title);
            String msg = getString(R.string.dialogcheckbox_Main_Message, getString(R.string.app_name));
            String ok = getString(android.R.string.ok);
            PairingDialogListener action = new PairingDialogListener(1, CastControllerFragment.this, context);
            String cancel = getString(android.R.string.cancel);
            SharedPreferences preference = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
            // The skip flag is keyed by a hash of the formatted message and kept in the shared
            // "DB" preferences. If the message text changes, for example under another locale or
            // app name, the key changes too and the dialog appears again.
            String key = AppUtils.hash(msg);
            // A missing key reads as false, so the dialog keeps appearing on each broadcast until
            // true is stored under that key.
            if (!preference.getBoolean(key, false)) {
                // Inflated with a null parent because the dialog provides its own container for
                // the custom view.
                View view = LayoutInflater.from(context).inflate(R.layout.ahatm, null);
                CheckBox skip = (CheckBox) view.findViewById(R.id.skip);
                skip.setOnCheckedChangeListener(new PrefToggleListener(context, key, 1));
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setView(view);
                alertDialog.setTitle(title);
                alertDialog.setMessage(msg);
                // Only the positive button runs the PairingDialogListener; the cancel button just
                // dismisses the dialog.
                alertDialog.setPositiveButton(ok, action);
                if (cancel != null) {
                    alertDialog.setNegativeButton(cancel, null);
                }
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.show();
            }
        }
    };
    public RelativeLayout castControllerLayout = null;
    public TextView mediaNameView = null;
    public ImageButton controlButton = null;
    public Timer refreshTimer = null;

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ahqwv, container, false);
        castControllerLayout = (RelativeLayout) view.findViewById(R.id.castControllerRelativeLayout);
        castControllerLayout.setOnClickListener(new ControllerBarClickListener(this, 4));
        castControllerLayout.setVisibility(View.GONE);
        controlButton = (ImageButton) view.findViewById(R.id.controlButton);
        controlButton.setOnClickListener(new com.github.appintro.ControlButtonListener(this, 1));
        mediaNameView = (TextView) view.findViewById(R.id.mediaName);
        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Periodically refreshes the cast controller on the UI thread
        refreshTimer = new Timer();
        // The first refresh runs after 500 ms, then every 2500 ms. Timer callbacks run on the
        // timer's own background thread, so view work is posted to the UI thread. getActivity is
        // checked because a tick can land after the fragment has been detached.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new androidx.constraintlayout.helper.widget.ScreenTask(CastControllerFragment.this, 18));
                }
            }
        }, 500, 2500);
        Context context = getContext();
        if (context != null) {
            IntentFilter intFilt = new IntentFilter();
            // The action is the package name plus ".receiver.batteryOptimizationDialog", e.g.
            // com.example.receiver.batteryOptimizationDialog.
            intFilt.addAction(context.getPackageName() + ".receiver.batteryOptimizationDialog");
            if (Build.VERSION.SDK_INT >= 33) {
                NewerApis.registerReceiver(context, dialogReceiver, intFilt);
            } else {
                context.registerReceiver(dialogReceiver, intFilt);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // A cancelled Timer cannot be scheduled again, so it is dropped here and onResume builds a
        // fresh one. purge clears the cancelled task from its queue.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
        Context context = getContext();
        if (context != null) {
            // Pairs with the registration in onResume, so the dialog can only be triggered while
            // the fragment is resumed.
            context.unregisterReceiver(dialogReceiver);
        }
    }
}
