/*
 * Saves the server dialog's four text fields into ServerListActivity's servers list. It updates
 * the entry at playlistIndex, or appends a new one when the index is negative. It then refreshes
 * the filtered list and starts BackgroundTask code 10 on a new thread.
 */
package app.callback;

import android.content.DialogInterface;

import java.util.ArrayList;

import app.ui.list.PlaylistEntry;
import net.cyravio.free.ui.ServerListActivity;

public final class PlaylistSaveListener implements DialogInterface.OnClickListener {
    public final ServerListActivity activity;
    public final int playlistIndex;

    public PlaylistSaveListener(ServerListActivity changeServerActivity, int index) {
        this.activity = changeServerActivity;
        this.playlistIndex = index;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        ServerListActivity serverActivity = this.activity;
        String id = serverActivity.idInput.getText().toString().trim();
        String name = serverActivity.nameInput.getText().toString().trim();
        String description = serverActivity.descriptionInput.getText().toString().trim();
        String url = serverActivity.urlInput.getText().toString().trim();
        // A blank name becomes "New Playlist". For example, a name field holding only spaces trims
        // to empty and gets that default.
        if (name.isEmpty()) {
            name = "New Playlist";
        }
        // An empty URL returns before any change, so nothing is added or edited and the list is
        // not refreshed.
        if (url.isEmpty()) {
            return;
        }
        ArrayList servers = serverActivity.servers;
        int index = this.playlistIndex;
        if (index >= 0) {
            ((PlaylistEntry) servers.get(index)).id = id;
            ((PlaylistEntry) servers.get(this.playlistIndex)).name = name;
            ((PlaylistEntry) servers.get(this.playlistIndex)).description = description;
            ((PlaylistEntry) servers.get(this.playlistIndex)).url = url;
        } else {
            // A negative index, such as -1, appends the entry at the end with 0 as its fourth
            // constructor argument.
            servers.add(new PlaylistEntry(id, name, description, 0, url));
        }
        serverActivity.serverAdapter.filterList(serverActivity.searchQuery, servers);
        new Thread(new androidx.lifecycle.BackgroundTask(serverActivity, 10)).start();
    }
}
