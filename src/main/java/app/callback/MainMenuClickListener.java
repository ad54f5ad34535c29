/*
 * Handles clicks in several dialogs opened from MainActivity, with the action code picking which
 * dialog this instance serves. Code 1 maps rows of the main menu list onto the handlers the
 * on-screen buttons use, mostly through callOnClick, so the behaviour lives in one place. The
 * other codes stop the transcode service, reset the chosen server, restart casting, or handle a
 * two-row layout menu.
 */
package app.callback;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import net.cyravio.free.cast.FfmpegTranscodeService;
import net.cyravio.free.ui.ServerListActivity;
import net.cyravio.free.ui.MainActivity;

public final class MainMenuClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainMenuClickListener(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.action) {
            case 0:
                // Stopping the service by its class needs no reference to a running instance, and
                // if the service is not running the call has no effect.
                this.activity.stopService(new Intent(this.activity, FfmpegTranscodeService.class));
                break;
            case 1:
                // The row order here must match the item list the dialog was built with. Row 0
                // reads the static currentFilter: "*" shows all media and any other filter shows
                // favorites.
                if (which == 0) {
                    if (MainActivity.currentFilter.equals("*")) {
                        this.activity.showAllMedia();
                        break;
                    } else {
                        this.activity.showFavorites();
                        break;
                    }
                } else if (which == 1) {
                    this.activity.categoryButton.callOnClick();
                    break;
                } else if (which == 2) {
                    this.activity.recordButton.callOnClick();
                    break;
                } else if (which == 3) {
                    this.activity.sleepModeButton.callOnClick();
                    break;
                } else if (which == 4) {
                    this.activity.onRefresh();
                    break;
                } else if (which == 5) {
                    this.activity.changeServerButton.callOnClick();
                    break;
                } else if (which == 6) {
                    this.activity.accountInfoButton.callOnClick();
                    break;
                } else if (which == 7) {
                    this.activity.toggleLayout();
                    break;
                } else if (which == 8) {
                    this.activity.settingsButton.callOnClick();
                    break;
                }
                break;
            case 2:
                SharedPreferences.Editor editor = this.activity.preferences.edit();
                // Clearing the stored server URL before opening ServerListActivity, then
                // finishing, makes the user pick a server again.
                editor.putString("mediaServerUrl", "");
                editor.apply();
                this.activity.startActivity(new Intent(this.activity, ServerListActivity.class));
                this.activity.finish();
                break;
            case 3:
                // The current picker is cancelled before onCastClicked is called, the same order
                // PickerCancelListener uses.
                this.activity.devicePicker.cancelPicker();
                this.activity.onCastClicked();
                break;
            default:
                // Row 0 turns sort mode on, row 1 toggles the layout, and any other row does
                // nothing.
                if (which != 0) {
                    if (which != 1) {
                        break;
                    } else {
                        this.activity.toggleLayout();
                        break;
                    }
                } else {
                    this.activity.setSortEnabled(true);
                    break;
                }
        }
    }
}
