package controls;

import android.view.View;

import androidx.media3.ui.PlayerView;

import net.cyravio.free.mediaservice.PlayerActivity;

import app.proxy.LinkResolver;
import app.proxy.MediaUtils;
import app.ui.list.MediaEntry;

/**
 * PlayerActivity's player: once the controller hides, the view stops taking touches for it, so
 * the activity's gestures work again; and an item whose link is resolved is played.
 */
public final class ControllerVisibilityListener implements PlayerView.ControllerVisibilityListener, LinkResolver.ResolveListener {
    public final PlayerActivity activity;

    public ControllerVisibilityListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        // Only hiding changes the setting; the controller stays off until something sets it back
        // to true.
        if (visibility != View.VISIBLE) activity.playerView.setUseController(false);
    }

    @Override
    public void onItemClick(MediaEntry item) {
        // The resolved link replaces the item's page link, so retries and recording use it.
        activity.mediaUrl = item.mediaUrl;
        activity.mimeType = item.mediaType;
        activity.headers = item.headers;
        activity.userAgent = item.userAgent;
        // Playback uses the item's values, the same ones just stored on the activity.
        MediaUtils.playMedia(activity, activity.player, item.mediaUrl, item.mediaType, item.headers, item.userAgent, "true");
    }
}
