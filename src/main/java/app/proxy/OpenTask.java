/*
 * A Runnable with two jobs, chosen by the constructor: mode 0 handles the string result of
 * resolving a media entry, and mode 1 deletes a file along with the .ts files in its folder.
 * value, extra and listener hold different types per mode and are cast back in run. Mode 0
 * dismisses the dialog and shows toasts directly, so it must run on the main thread, while mode 1
 * posts its UI work through runOnUiThread.
 */
package app.proxy;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import net.cyravio.free.R;

import app.ui.list.MediaEntry;

public final class OpenTask implements Runnable {

    public final int mode;
    public final Object listener;
    public final Object value;
    public final Activity activity;
    public final AlertDialog dialog;
    public final Object extra;

    public OpenTask(Activity activity, AlertDialog dialog, String value, MediaEntry item, LinkResolver.ResolveListener resolveCallback) {
        this.mode = 0; // handle a resolve result
        this.activity = activity;
        this.dialog = dialog;
        this.value = value;
        this.extra = item;
        this.listener = resolveCallback;
    }

    public OpenTask(File file, File file2, Activity activity, AlertDialog dialog, MediaUtils.PathCallback pathCallback) {
        this.mode = 1; // delete a file and the .ts files beside it
        this.value = file;
        this.extra = file2;
        this.activity = activity;
        this.dialog = dialog;
        this.listener = pathCallback;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Activity activity = this.activity;
                // Once the activity is finishing nothing is shown, and the dialog is left as it
                // is.
                if (!activity.isFinishing()) {
                    this.dialog.dismiss();
                    String str = (String) this.value;
                    // Both an empty string and "error" mean the resolve failed.
                    if (str.isEmpty() || str.equals("error")) {
                        Toast.makeText(activity, activity.getString(R.string.opentype_Error), Toast.LENGTH_SHORT).show();
                    } else {
                        // "notFound" is reported with the item's id and open type before its own
                        // toast is shown.
                        boolean equals = str.equals("notFound");
                        MediaEntry item = (MediaEntry) this.extra;
                        // Any other string is the link. For open type "pattern" it is used as is;
                        // otherwise it is joined after staticText via StringConcat.concat. The
                        // copy given to the listener keeps every other field but sets its open
                        // type to "direct".
                        if (equals) {
                            ReportUtils.sendReport(activity, item.mediaId, "fail", item.openType);
                            Toast.makeText(activity, activity.getString(R.string.opentype_Notfound), Toast.LENGTH_SHORT).show();
                        } else {
                            ((LinkResolver.ResolveListener) this.listener).onItemClick(new MediaEntry(item.categoryId, item.mediaId, item.mediaName, item.mediaDescription, item.mediaLogo, !item.openType.equals("pattern") ? android.support.v4.media.StringConcat.concat(new StringBuilder(), item.staticText, str) : str, item.mediaType, item.playerType, item.playerControl, "direct", item.patternText, item.staticText, item.linkIndex, item.headers, item.userAgent, item.position));
                        }
                    }
                }
                break;
            default:
                File file = (File) this.value;
                String parent = file.getParent();
                Activity activity2 = this.activity;
                AlertDialog alertDialog = this.dialog;
                // With no parent folder, or when the extra file is missing, only the dialog is
                // dismissed, through DismissDialogTask.
                if (parent == null || !((File) this.extra).exists()) {
                    activity2.runOnUiThread(new DismissDialogTask(alertDialog, activity2));
                } else {
                    // The folder is listed before the file is deleted, and the .ts files are
                    // removed only if that delete succeeds. The loop stops at the first .ts file
                    // that cannot be deleted.
                    File[] listFiles = new File(parent).listFiles();
                    if (listFiles != null && file.delete()) {
                        for (File file2 : listFiles) {
                            if (file2.isFile() && file2.getName().endsWith(".ts") && !file2.delete()) {
                                break;
                            }
                        }
                    }
                    // FolderTask then runs on the UI thread with the dialog, the callback and the
                    // extra file, whether or not the deletions succeeded.
                    activity2.runOnUiThread(new androidx.media3.common.util.FolderTask(alertDialog, (MediaUtils.PathCallback) this.listener, (File) this.extra, 7));
                }
                break;
        }
    }
}
