/*
 * Shows one step of the main screen's intro tour as a message bar anchored to a menu item. Each
 * step passes the callback for the next step, so the steps run in this order: sleep mode, change
 * server, then steps handled by IntroHandlerCallback.
 */
package app.callback;

import android.os.Handler;
import android.os.Message;

import net.cyravio.free.R;
import net.cyravio.free.ui.MainActivity;

import app.proxy.MediaUtils;

public final class MenuMessageHandler implements Handler.Callback {
    public final int mode;
    public final MainActivity activity;

    public MenuMessageHandler(MainActivity activity, int index) {
        this.mode = index;
        this.activity = activity;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                // Mode 0 chains to this same class in mode 1, so the change-server bar follows the
                // sleep-mode bar.
                MediaUtils.showMessageBar(activity, R.id.nav_SleepMode, activity.getString(R.string.intro_main_SleepMode_Title), activity.getString(R.string.intro_main_SleepMode), new MenuMessageHandler(activity, 1));
                break;
            case 1:
                MediaUtils.showMessageBar(activity, R.id.nav_ChangeServer, activity.getString(R.string.intro_main_ChangeServer_Title), activity.getString(R.string.intro_main_ChangeServer), new IntroHandlerCallback(activity, 2));
                break;
            case 2:
                // The search step is shown only when all three toolbar items exist; otherwise no
                // bar is shown and no further step is queued from here.
                if (activity.searchMenuItem != null && activity.favoriteMenuItem != null && activity.castMenuItem != null) {
                    MediaUtils.showMessageBar(activity, activity.searchMenuItem.getItemId(), activity.getString(R.string.intro_main_Search_Title), activity.getString(R.string.intro_main_Search), new IntroHandlerCallback(activity, 4));
                }
                break;
            default:
                MediaUtils.showMessageBar(activity, activity.castMenuItem.getItemId(), activity.getString(R.string.intro_main_Cast_Title), activity.getString(R.string.intro_main_Cast), new IntroHandlerCallback(activity, 0));
        }
        // Returning false from a Handler.Callback lets the Handler's own handleMessage run as
        // well.
        return false;
    }
}
