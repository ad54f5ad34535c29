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

    public ResolveTask(LinkResolver resolver, Activity activity, AlertDialog dialog, String response, MediaEntry mediaItem2, LinkResolver.ResolveListener resolveCallback) {
        this.resolver = resolver;
        this.activity = activity;
        this.dialog = dialog;
        this.response = response;
        this.item = mediaItem2;
        this.callback = resolveCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MediaEntry mediaItem2 = this.item;
        LinkResolver.ResolveListener resolveCallback = this.callback;
        LinkResolver resolver = this.resolver;
        Activity activity = this.activity;
        if (!activity.isFinishing()) {
            this.dialog.dismiss();
            String str = this.response;
            if (str.isEmpty() || str.equals("error")) {
                Toast.makeText(activity, activity.getString(R.string.opentype_Error), Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject jSONObject = new JSONObject(str);
                    resolver.resolve(activity, new MediaEntry(mediaItem2.categoryId, mediaItem2.mediaId, mediaItem2.mediaName, mediaItem2.mediaDescription, mediaItem2.mediaLogo, jSONObject.getString("mediaUrl"), jSONObject.getString("mediaMimeType"), jSONObject.getString("playerType"), jSONObject.getString("playerControl"), jSONObject.getString("openType"), jSONObject.getString("patternText"), jSONObject.getString("staticText"), jSONObject.getString("linkIndex"), jSONObject.getString("headers"), jSONObject.getString("userAgent"), mediaItem2.position), resolveCallback);
                } catch (Exception unused) {
                    Toast.makeText(activity, activity.getString(R.string.opentype_Error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
