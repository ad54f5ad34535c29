/*
 * Handles the Edit and Remove rows of the dialog for one server entry. It acts on
 * ServerListActivity's servers list at a position captured when the dialog was built.
 */
package app.callback;

import android.content.DialogInterface;

import java.util.ArrayList;

import app.ui.list.PlaylistEntry;
import net.cyravio.free.ui.ServerListActivity;

public final class PlaylistEditDialogListener implements DialogInterface.OnClickListener {
    public final ServerListActivity activity;
    public final PlaylistEntry item;
    public final int index;

    public PlaylistEditDialogListener(ServerListActivity changeServerActivity, PlaylistEntry playlistEntry, int index) {
        this.activity = changeServerActivity;
        this.item = playlistEntry;
        this.index = index;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        ServerListActivity serverActivity = this.activity;
        // The stored index is used without a check, so it must still point at the same entry when
        // the row is clicked.
        int position = this.index;
        if (which == 0) {
            serverActivity.showServerDialog(serverActivity, this.item.url, position);
            return;
        }
        if (which != 1) {
            return;
        }
        ArrayList servers = serverActivity.servers;
        // After removal the adapter is refiltered with the current search query, and
        // BackgroundTask code 10 runs on a new thread.
        servers.remove(position);
        serverActivity.serverAdapter.filterList(serverActivity.searchQuery, servers);
        new Thread(new androidx.lifecycle.BackgroundTask(serverActivity, 10)).start();
    }
}
