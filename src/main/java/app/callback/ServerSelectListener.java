/*
 * Reacts to a tapped server entry in ServerListActivity. Code 0 first checks the account at the
 * entry's URL and shows a Connect/Cancel choice, handing the entry to DialogChoiceListener for the
 * Connect path. Any other code saves the entry's URL at once, with no check.
 */
package app.callback;

import app.ui.list.PlaylistEntry;
import app.ui.list.ServerAdapter.ServerClickListener;
import app.proxy.MediaUtils;
import net.cyravio.free.R;
import net.cyravio.free.ui.ServerListActivity;

public final class ServerSelectListener implements ServerClickListener {
    public final int action;
    public final ServerListActivity activity;

    public ServerSelectListener(ServerListActivity changeServerActivity, int action) {
        this.action = action;
        this.activity = changeServerActivity;
    }

    @Override // app.ui.list.ServerAdapter.ServerClickListener
    public final void onServerSelected(PlaylistEntry item) {
        switch (this.action) {
            case 0:
                String url = item.url;
                // The android.R.string.cancel label gives the second button the system's Cancel
                // text.
                MediaUtils.checkAccount(this.activity, url, this.activity.getString(R.string.accountinfo_Connect), new androidx.media3.ui.DialogChoiceListener(1, this.activity, item), this.activity.getString(android.R.string.cancel), this.activity.prefs);
                break;
            default:
                ServerListActivity serverActivity = this.activity;
                serverActivity.saveMediaServerUrl(item.url);
                break;
        }
    }
}
