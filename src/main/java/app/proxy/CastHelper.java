package app.proxy;

import android.app.Activity;
import android.content.Intent;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;

import net.cyravio.free.cast.CastCommunicationService;
import net.cyravio.free.cast.LocalMediaService;

/**
 * Plays media on the connected cast device. A stream that needs headers or a User-Agent is
 * relayed by a local server, since the device cannot send them: HLS for a DLNA device through
 * PlaybackService (HlsProxyServer, 3491), any other stream through ProxyService (MediaProxyServer,
 * 3490). A local path is served by LocalMediaService (LocalMediaServer, 3489).
 */
public final class CastHelper {

    /** Receives the device's play state as a MediaControl.PlayStateStatus ordinal. */
    public interface PlayerEventListener {
        void onPlayState(int playState);
    }

    public static void castMedia(Activity activity, String title, String description, String logoUrl, String url, String mimeType, String headers, String userAgent) {
        // A leading slash marks a local path. Its mime type is guessed from the path before url is
        // rewritten to the LAN address on port 3489.
        if (url.startsWith("/")) {
            if (mimeType == null) mimeType = MediaUtils.getMimeType(url);
            url = MediaUtils.encodeUrl("http://" + MediaUtils.getLocalAddress() + ":3489" + url);
            if (!AppUtils.isServiceRunning(activity, LocalMediaService.class)) {
                MediaUtils.startServiceCompat(activity, new Intent(activity, LocalMediaService.class));
            }
        }
        // Only a non-empty header string or User-Agent makes the stream relayed.
        boolean relayed = (headers != null && !headers.isEmpty()) || (userAgent != null && !userAgent.isEmpty());
        ConnectableDevice device = CastCommunicationService.connectedDevice;
        // A local path rewritten above also starts with "http", so it is relayed too when headers
        // are given.
        if (relayed && url.startsWith("http")) {
            // HLS is recognized by its mime type, or by ".m3u8" anywhere in the URL, query
            // included.
            boolean isHls = "application/vnd.apple.mpegurl".equals(mimeType) || url.contains(".m3u8");
            if (isHls && device != null && device.getConnectedServiceNames().contains("DLNA")) {
                // Both relay launches run on a new thread, so castMedia returns at once.
                new Thread(new StreamLaunchTask(activity, title, url, headers, userAgent, description, logoUrl, null)).start();
            } else {
                new Thread(new PlayerLaunchTask(activity, title, url, headers, userAgent, description, logoUrl, mimeType, HttpServer.pathWithQuery(url), null)).start();
            }
        } else {
            startCasting(activity, title, description, logoUrl, url, mimeType, null, null);
        }
    }

    /** mode 1 casts the local URL handed in place of the mime type; 2 and 3 cast url itself. */
    public static void castStream(int mode, Activity activity, String url, String headers, String userAgent, String mimeOrLocalUrl, String referer, String mediaName, String playbackSpeed) {
        // In mode 1, mimeOrLocalUrl is cast with no headers, and its type is guessed from the
        // original url.
        if (mode == 1) {
            castMedia(activity, mediaName, referer, null, mimeOrLocalUrl, MediaUtils.getMimeType(url), null, null);
        } else {
            castMedia(activity, mediaName, referer, null, url, mimeOrLocalUrl, headers, userAgent);
        }
    }

    /** Stops what the device plays, then plays the new media (PlaybackResponseListener). */
    public static void startCasting(Activity activity, String title, String description, String imageUrl, String url, String mimeType, SubtitleInfo subtitle, PlayerEventListener listener) {
        MediaInfo.Builder builder = new MediaInfo.Builder(url, mimeType).setTitle(title).setDescription(description);
        if (imageUrl != null) builder.setIcon(imageUrl);
        if (subtitle != null) builder.setSubtitleInfo(subtitle);
        ConnectableDevice device = CastCommunicationService.connectedDevice;
        // Without a connected device or MediaControl, the stop step is skipped and the media goes
        // straight to castInfo.
        MediaControl mediaControl = device != null && device.isConnected() ? device.getCapability(MediaControl.class) : null;
        if (mediaControl != null) {
            mediaControl.stop(new PlaybackResponseListener(activity, builder, listener));
        } else {
            castInfo(activity, builder.build(), listener);
        }
    }

    /**
     * This does nothing when no device is connected or the device has no MediaPlayer capability.
     */
    public static void castInfo(Activity activity, MediaInfo mediaInfo, PlayerEventListener listener) {
        ConnectableDevice device = CastCommunicationService.connectedDevice;
        if (device == null || !device.isConnected()) return;
        MediaPlayer mediaPlayer = device.getCapability(MediaPlayer.class);
        if (mediaPlayer != null) {
            // false: the media is played once, not looped.
            mediaPlayer.playMedia(mediaInfo, false, new LaunchCallback(listener));
        }
    }
}
