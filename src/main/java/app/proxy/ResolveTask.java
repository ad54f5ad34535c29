/*
 * Turns a server reply into a new media entry and hands it to the resolver with the original
 * callback, after dismissing the dialog. It shows toasts and dismisses the dialog directly, so it
 * must be run on the main thread.
 */
package app.proxy;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import net.cyravio.free.R;

import org.json.JSONObject;

import app.ui.list.MediaEntry;

public final class ResolveTask implements Runnable {
    public final Activity activity;
    public final AlertDialog dialog;
    public final MediaEntry item;
    public final LinkResolver.ResolveListener callback;
    public final String response;
    public final LinkResolver resolver;

    public ResolveTask(LinkResolver resolver, Activity activity, AlertDialog dialog, String response, MediaEntry item, LinkResolver.ResolveListener resolveCallback) {
        this.resolver = resolver;
        this.activity = activity;
        this.dialog = dialog;
        this.response = response;
        this.item = item;
        this.callback = resolveCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LinkResolver.ResolveListener resolveCallback = this.callback;
        LinkResolver resolver = this.resolver;
        Activity activity = this.activity;
        // A finishing activity skips everything, including dismissing the dialog.
        if (!activity.isFinishing()) {
            this.dialog.dismiss();
            String str = this.response;
            // Both "error" and an empty reply end in the error toast.
            if (str.isEmpty() || str.equals("error")) {
                Toast.makeText(activity, activity.getString(R.string.opentype_Error), Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject jSONObject = new JSONObject(str);
                    // The identity fields (category, id, name, description, logo and position)
                    // come from the original item, and all link fields come from the JSON reply. A
                    // missing key makes getString throw, and that or a failure inside resolve
                    // lands in the catch with the error toast.
                    resolver.resolve(activity, new MediaEntry(item.categoryId, item.mediaId, item.mediaName, item.mediaDescription, item.mediaLogo, jSONObject.getString("mediaUrl"), jSONObject.getString("mediaMimeType"), jSONObject.getString("playerType"), jSONObject.getString("playerControl"), jSONObject.getString("openType"), jSONObject.getString("patternText"), jSONObject.getString("staticText"), jSONObject.getString("linkIndex"), jSONObject.getString("headers"), jSONObject.getString("userAgent"), item.position), resolveCallback);
                } catch (Exception unused) {
                    Toast.makeText(activity, activity.getString(R.string.opentype_Error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
