/*
 * Handles taps in a file-chooser list. A "directory" or "up" entry closes the dialog and reopens
 * the chooser at that entry's path with the same callback. Any other entry sends its path to the
 * callback in a Message bundle under "filePath" and then closes the dialog.
 */
package app.proxy;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import androidx.media3.common.util.LocalSubtitleCallback;

import app.ui.list.FileEntry;

public final class FileItemClickListener implements AdapterView.OnItemClickListener {

    public final List files;
    public final AlertDialog dialog;
    public final Activity activity;
    public final Handler.Callback callback;

    /**
     * The callback is stored as a Handler.Callback to receive the chosen path, and cast back when
     * the next chooser is opened, so one object follows the user through every folder.
     */
    public FileItemClickListener(final ArrayList files, final AlertDialog dialog, final Activity activity, final LocalSubtitleCallback fileCallback) {
        this.files = files;
        this.dialog = dialog;
        this.activity = activity;
        this.callback = fileCallback;
    }

    @Override
    public final void onItemClick(final AdapterView<?> adapterView, final View view, final int pos, final long l) {
        if (((FileEntry) files.get(pos)).type.equals("directory") || ((FileEntry) files.get(pos)).type.equals("up")) {
            dialog.dismiss();
            final String currentPath = ((FileEntry) files.get(pos)).path;
            FileUtils.showFileChooser(activity, currentPath, (LocalSubtitleCallback) callback);
        } else {
            final Bundle bundle = new Bundle();
            bundle.putString("filePath", ((FileEntry) files.get(pos)).path);
            final Message message = new Message();
            message.setData(bundle);
            callback.handleMessage(message);
            dialog.dismiss();
        }
    }
}
