package app.callback;

import app.playlist.PlaylistEntry;
import app.playlist.PlaylistItemEvents.ItemClickListener;
import app.proxy.MediaUtils;
import net.cyravio.free.R;
import net.cyravio.free.ui.ChangeServerActivity;

/**
 * Playlist item click handler; action 0 checks the account first, any other action saves the URL
 * at once.
 */
public final class ServerSelectListener implements ItemClickListener {
    public final int action;
    public final ChangeServerActivity activity;

    public ServerSelectListener(ChangeServerActivity changeServerActivity, int action) {
        this.action = action;
        this.activity = changeServerActivity;
    }

    @Override // app.playlist.PlaylistItemEvents.ItemClickListener
    public final void onItemClick(PlaylistEntry item) {
        switch (this.action) {
            case 0:
                int initialIndex = ChangeServerActivity.initialIndex;
                this.activity.getClass();
                String url = item.url;
                // The URL is only checked here; the Connect button's callback receives the
                // activity and item.
                MediaUtils.checkAccount(this.activity, url, this.activity.getString(R.string.accountinfo_Connect), new androidx.media3.ui.a0_2(1, this.activity, item), this.activity.getString(android.R.string.cancel), this.activity.prefs);
                break;
            default:
                int initialIndex2 = ChangeServerActivity.initialIndex;
                ChangeServerActivity serverActivity = this.activity;
                serverActivity.getClass();
                // Saves the chosen URL with no account check.
                serverActivity.saveMediaServerUrl(item.url);
                break;
        }
    }
}
