/*
 * Acts on the entry a user picks in a list dialog, in one of two ways chosen by mode. In mode 0
 * the owner is the main activity, and the picked index either starts playback, a download or a
 * stream probe, or changes the sort or layout. In any other mode the owner is a link resolver, and
 * the picked index chooses one link from a JSON array, which is handed back to that resolver.
 * Playback is started by copying the item with a new MIME type and player type, and then passing
 * the copy to PhonePlayer.
 */
package app.callback;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import net.cyravio.free.R;
import net.cyravio.free.ui.MainActivity;

import org.json.JSONArray;

import app.proxy.LinkResolver;
import app.proxy.MediaUtils;
import app.proxy.PhonePlayer;
import app.ui.list.MediaEntry;

public final class ItemClickListener implements DialogInterface.OnClickListener {
    /**
     * 0 means owner is a MainActivity and value a MIME type string; any other value means owner is
     * a LinkResolver.ResolveListener and value a JSONArray of link strings.
     */
    public final int mode;
    public final Object owner;
    public final MediaEntry info;
    public final Object value;

    public ItemClickListener(Object owner, MediaEntry info, Object value, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.info = info;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MediaEntry value2;
        switch (mode) {
            case 0:
                MainActivity activity = (MainActivity) owner;
                MediaEntry item = this.info;
                String mimeType = (String) value;
                // The chosen menu entry decides how the item is played
                switch (which) {
                    case 0:
                        // Each copy keeps every field of the item except mimeType and playerType.
                        // For example, which = 3 yields a copy with playerType "popupPlayer".
                        value2 = new MediaEntry(item.categoryId, item.mediaId, item.mediaName, item.mediaDescription, item.mediaLogo, item.mediaUrl, mimeType, "mainPlayer", item.playerControl, item.openType, item.patternText, item.staticText, item.linkIndex, item.headers, item.userAgent, item.position);
                        PhonePlayer.play(activity, value2);
                        return;
                    case 1:
                        value2 = new MediaEntry(item.categoryId, item.mediaId, item.mediaName, item.mediaDescription, item.mediaLogo, item.mediaUrl, mimeType, "openWith", item.playerControl, item.openType, item.patternText, item.staticText, item.linkIndex, item.headers, item.userAgent, item.position);
                        PhonePlayer.play(activity, value2);
                        return;
                    case 2:
                        // The probe runs on its own thread because it opens a network connection;
                        // the progress dialog is handed to the task, which later passes it to
                        // PlaybackLauncher on the UI thread.
                        AlertDialog dialog2 = MediaUtils.createProgressDialog(activity, activity.getString(R.string.main_Checking)).show();
                        PlaybackStartTask task = new PlaybackStartTask(activity, mimeType, item.mediaUrl, item.headers, item.userAgent, dialog2, item);
                        new Thread(task).start();
                        return;
                    case 3:
                        value2 = new MediaEntry(item.categoryId, item.mediaId, item.mediaName, item.mediaDescription, item.mediaLogo, item.mediaUrl, mimeType, "popupPlayer", item.playerControl, item.openType, item.patternText, item.staticText, item.linkIndex, item.headers, item.userAgent, item.position);
                        PhonePlayer.play(activity, value2);
                        return;
                    case 4:
                        value2 = new MediaEntry(item.categoryId, item.mediaId, item.mediaName, item.mediaDescription, item.mediaLogo, item.mediaUrl, mimeType, "backgroundPlayer", item.playerControl, item.openType, item.patternText, item.staticText, item.linkIndex, item.headers, item.userAgent, item.position);
                        PhonePlayer.play(activity, value2);
                        return;
                    case 5:
                        // A download is only queued when storage permission is held; otherwise the
                        // permission dialog is shown and nothing is started.
                        if (MediaUtils.hasStoragePermission(activity)) {
                            value2 = new MediaEntry(item.categoryId, item.mediaId, item.mediaName, item.mediaDescription, item.mediaLogo, item.mediaUrl, mimeType, "downloadService", item.playerControl, item.openType, item.patternText, item.staticText, item.linkIndex, item.headers, item.userAgent, item.position);
                            PhonePlayer.play(activity, value2);
                            return;
                        } else {
                            MediaUtils.showPermissionDialog(activity);
                            return;
                        }
                    case 6:
                        // Entries 6 and 7 change only the activity's list state and play nothing.
                        activity.setSortEnabled(true);
                        return;
                    case 7:
                        activity.toggleLayout();
                        return;
                    // Any index above 7 is ignored.
                    default:
                        return;
                }
            // Here which indexes the JSONArray. The chosen string replaces mediaUrl, and openType
            // is forced to "direct", while mediaType and playerType stay as in the item.
            default: {
                LinkResolver.ResolveListener listener = (LinkResolver.ResolveListener) owner;
                item = this.info;
                JSONArray audio = (JSONArray) value;
                try {
                    // If the array has no value at which, getString throws, the exception is
                    // swallowed, and the listener is not called.
                    listener.onItemClick(new MediaEntry(item.categoryId, item.mediaId, item.mediaName, item.mediaDescription, item.mediaLogo, audio.getString(which), item.mediaType, item.playerType, item.playerControl, "direct", item.patternText, item.staticText, item.linkIndex, item.headers, item.userAgent, item.position));
                } catch (Exception ignored) {
                }
            }
        }
    }
}
