/*
 * Routes six unrelated callbacks through one class. The interface the owner registers an instance
 * under decides which method runs, and each method casts target to the type that callback needs: a
 * preference, a Pattern, PlayerActivity, PopupPlayerService, WebViewActivity or
 * FileDownloadService. No method keeps state between calls; each acts straight on its target.
 */
package androidx.activity.result;

import android.content.Intent;
import android.util.Log;

import androidx.media3.ui.PlayerView;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cyravio.free.cast.FileDownloadService;
import net.cyravio.free.mediaservice.PlayerActivity;
import net.cyravio.free.mediaservice.PopupPlayerService;
import net.cyravio.free.mediaservice.WebViewActivity;

import app.ui.list.MediaEntry;
import app.ui.list.MediaListAdapter;

/**
 * One listener for several owners, picked by kind: 12 shows the custom User-Agent field with its
 * switch, 14 logs the segment a video conversion reads, 15 toggles a favourite from PlayerActivity's
 * list, 16 shows the popup's buttons with its controller, 17 reloads the web page, 18 ends
 * FileDownloadService when its FFmpeg run ends.
 */
public final class MultiListener implements Preference.OnPreferenceChangeListener, LogCallback, MediaListAdapter.SelectionListener, PlayerView.ControllerVisibilityListener, SwipeRefreshLayout.OnRefreshListener, ExecuteCallback {
    /**
     * The owner the callback acts on; if it has another type than the called method expects, the
     * cast throws ClassCastException.
     */
    public final Object target;
    public final int kind;

    public MultiListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ((EditTextPreference) target).setVisible((Boolean) newValue);
        // Returning true lets the switch save its new value; newValue must be a Boolean for the
        // cast above.
        return true;
    }

    @Override
    public void apply(LogMessage message) {
        // Only the first match in each FFmpeg line is logged, as group 1 of the pattern, so a
        // pattern with no group throws.
        Matcher matcher = ((Pattern) target).matcher(message.getText());
        if (matcher.find()) Log.i("export", "convert segment " + matcher.group(1));
    }

    @Override
    public void onItemSelected(MediaEntry item) {
        ((PlayerActivity) target).toggleFavorite(item.mediaId);
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        PopupPlayerService service = (PopupPlayerService) target;
        // Both buttons take the controller's value as it is, so VISIBLE or GONE applies to them
        // together.
        service.closeButton.setVisibility(visibility);
        service.dragButton.setVisibility(visibility);
    }

    @Override
    public void onRefresh() {
        ((WebViewActivity) target).webView.reload();
    }

    @Override
    public void apply(long executionId, int returnCode) {
        FileDownloadService service = (FileDownloadService) target;
        // This runs when FFmpeg ends, whatever the return code, so a failed run stops the service
        // too.
        service.stopService(new Intent(service, FileDownloadService.class));
    }
}
