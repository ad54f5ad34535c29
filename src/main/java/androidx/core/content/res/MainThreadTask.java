/*
 * Runs one main-thread step chosen by kind: store the start-up server reply and move on, ask the
 * cast device for its play state, close a subtitle loading dialog, or filter the player's list.
 * target is the screen, and argument holds what the step needs; its type differs by kind.
 */
package androidx.core.content.res;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaControl;

import org.json.JSONObject;

import net.cyravio.free.cast.CastCommunicationService;
import net.cyravio.free.mediaservice.PlayerActivity;
import net.cyravio.free.ui.StartupActivity;

import app.proxy.CastHelper;
import app.proxy.DismissDialogTask;
import app.proxy.PlayStateCallback;

/**
 * Main-thread tasks; kind picks the task, target and argument are what it works on.
 */
public final class MainThreadTask implements Runnable {
    public final int kind;
    public final Object target;
    /**
     * JSON text for 13, the play-state listener for 14, the dialog for 15 and the query for 17. A
     * wrong type throws ClassCastException, except inside the try of 13.
     */
    public final Object argument;

    public MainThreadTask(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // A kind without a case, such as 16, does nothing.
        switch (kind) {
            case 13: {
                // The start-up reply: the server's settings for this device are stored, then the
                // update check decides the next screen. A failed request ("error") stores nothing.
                StartupActivity activity = (StartupActivity) target;
                try {
                    // Any parse or type error jumps to the catch before apply runs, so none of the
                    // keys already put are saved; checkForUpdate runs either way.
                    JSONObject json = new JSONObject((String) argument);
                    SharedPreferences.Editor editor = activity.preferences.edit();
                    if (json.has("deviceId")) editor.putLong("deviceId", json.getLong("deviceId"));
                    for (String key : new String[]{"deviceStatus", "updateStatus", "adMobBannerAdStatus", "adMobInterstitialAdStatus", "adMobPlayerBannerAdStatus"}) {
                        if (json.has(key)) editor.putBoolean(key, json.getBoolean(key));
                    }
                    // Each key is written only when present, so missing keys keep their stored
                    // values; for example, {"adsPeriod":5} changes adsPeriod alone.
                    for (String key : new String[]{"adsPeriod", "adsTimeout"}) {
                        if (json.has(key)) editor.putInt(key, json.getInt(key));
                    }
                    for (String key : new String[]{"deviceHash", "updateMessage", "updateServer", "adMobBannerAdUnitId", "adMobInterstitialAdUnitId", "adMobPlayerBannerAdUnitId", "reportServerUrl", "AdsContentRating"}) {
                        if (json.has(key)) editor.putString(key, json.getString(key));
                    }
                    editor.apply();
                } catch (Exception ignored) {
                }
                activity.checkForUpdate();
            } break;
            case 14: {
                // Some seconds after a launch the device's play state goes to the listener
                ConnectableDevice device = CastCommunicationService.connectedDevice;
                // Skips when no listener was given or when the device is gone or disconnected by
                // the time this runs.
                if (argument != null && device != null && device.isConnected()) {
                    MediaControl mediaControl = device.getCapability(MediaControl.class);
                    if (mediaControl != null) {
                        mediaControl.getPlayState(new PlayStateCallback((CastHelper.PlayerEventListener) argument));
                    }
                }
            } break;
            case 15: {
                // The subtitle could not be loaded
                new DismissDialogTask((AlertDialog) argument, (Activity) target).run();
            } break;
            case 17: {
                // Debounced search in the player's list
                PlayerActivity activity = (PlayerActivity) target;
                // With no filter on the adapter, the query is dropped.
                if (activity.mediaAdapter.filter != null) {
                    activity.mediaAdapter.filter.filter((CharSequence) argument);
                }
            } break;
        }
    }
}
