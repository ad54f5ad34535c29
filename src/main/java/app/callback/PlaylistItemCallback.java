/*
 * Opens an Edit or Remove dialog when a server entry is selected in ServerListActivity. It hands
 * the entry and its list position to PlaylistEditDialogListener.
 */
package app.callback;

import androidx.appcompat.app.AlertDialog;

import app.ui.list.PlaylistEntry;
import app.ui.list.ServerAdapter.ServerClickListener;
import app.ui.list.ServerAdapter.MoveListener;
import net.cyravio.free.R;
import net.cyravio.free.ui.ServerListActivity;

public final class PlaylistItemCallback implements MoveListener, ServerClickListener {
    public final ServerListActivity activity;

    public PlaylistItemCallback(ServerListActivity changeServerActivity) {
        this.activity = changeServerActivity;
    }

    @Override
    public void onServerSelected(PlaylistEntry playlistEntry) {
        ServerListActivity serverActivity = this.activity;
        PlaylistEntry entry = playlistEntry;
        int index = serverActivity.servers.indexOf(entry);
        // indexOf matches using the entry's equals. If the entry is no longer in servers, no
        // dialog is shown.
        if (index == -1) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(serverActivity);
        builder.setTitle(entry.name);
        // Edit comes first and Remove second because the listener treats row 0 as edit and row 1
        // as remove.
        builder.setItems(new CharSequence[]{serverActivity.getString(R.string.changeserver_event_Edit), serverActivity.getString(R.string.changeserver_event_Remove)}, new PlaylistEditDialogListener(serverActivity, entry, index));
        builder.show();
    }
}
