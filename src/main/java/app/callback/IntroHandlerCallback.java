/*
 * Runs one step of the main screen's first-run intro when a Handler delivers a message, with the
 * step chosen by the action code. Code 0 records that the intro was seen. Codes 1 to 3 and the
 * default each show a message bar pointing at a menu item and pass in the callback for the next
 * step. Code 2 chains to code 3 of this same class, while the others hand off to
 * MenuMessageHandler.
 */
package app.callback;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import app.proxy.MediaUtils;
import net.cyravio.free.R;
import net.cyravio.free.ui.MainActivity;

public final class IntroHandlerCallback implements Handler.Callback {
    public final int action;
    public final MainActivity activity;

    public IntroHandlerCallback(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override // android.os.Handler.Callback
    public final boolean handleMessage(Message message) {
        switch (this.action) {
            case 0:
                SharedPreferences.Editor editor = this.activity.preferences.edit();
                editor.putBoolean("showMainIntro", false);
                editor.apply();
                // Returning false tells the Handler the message was not consumed, so its own
                // handleMessage still runs after this step.
                return false;
            case 1:
                MediaUtils.showMessageBar(this.activity, R.id.nav_Record, this.activity.getString(R.string.intro_main_Record_Title), this.activity.getString(R.string.intro_main_Record), new MenuMessageHandler(this.activity, 0));
                return false;
            case 2:
                MediaUtils.showMessageBar(this.activity, R.id.nav_AccountInfo, this.activity.getString(R.string.intro_main_AccountInfo_Title), this.activity.getString(R.string.intro_main_AccountInfo), new IntroHandlerCallback(this.activity, 3));
                return false;
            case 3:
                MediaUtils.showMessageBar(this.activity, R.id.nav_Settings, this.activity.getString(R.string.intro_main_Settings_Title), this.activity.getString(R.string.intro_main_Settings), new MenuMessageHandler(this.activity, 2));
                return false;
            default:
                // This step needs favoriteMenuItem to be set already, since its item id anchors
                // the bar.
                MediaUtils.showMessageBar(this.activity, this.activity.favoriteMenuItem.getItemId(), this.activity.getString(R.string.intro_main_Favorite_Title), this.activity.getString(R.string.intro_main_Favorite), new MenuMessageHandler(this.activity, 3));
                return false;
        }
    }
}
