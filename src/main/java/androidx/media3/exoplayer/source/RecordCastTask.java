package androidx.media3.exoplayer.source;

import android.content.SharedPreferences;

import java.io.File;

import net.cyravio.free.ui.RecordsActivity;

import app.proxy.CastHelper;
import app.proxy.MediaUtils;
import app.ui.list.ItemInfo;

/**
 * Runnable for a record; kind 3 casts it, with its thumbnail, through LocalMediaServer on port
 * 3489, which the caller has started.
 */
public final class RecordCastTask implements Runnable {
    public final RecordsActivity activity;
    public final SharedPreferences prefs;
    public final File file;
    public final ItemInfo info;
    public final int kind;

    public RecordCastTask(RecordsActivity activity, SharedPreferences prefs, File file, ItemInfo info, int kind) {
        this.activity = activity;
        this.prefs = prefs;
        this.file = file;
        this.info = info;
        this.kind = kind;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only kind 3 acts. Other kinds return without doing anything.
        switch (this.kind) {
            case 3:
                // The local server serves files under their absolute paths; castMedia turns the
                // record's own path into such an address.
                final String thumbUrl = MediaUtils.encodeUrl("http://" + MediaUtils.getLocalAddress() + ":3489" + file.getParent() + "/thumb.jpg");
                // castMedia is called on the UI thread. The thumbnail address points at thumb.jpg
                // in the same folder as the record file.
                activity.runOnUiThread(() -> CastHelper.castMedia(activity, info.name, info.description, thumbUrl, file.getAbsolutePath(), null, null, null));
                return;
        }
    }
}
