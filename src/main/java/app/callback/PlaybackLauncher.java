package app.callback;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import androidx.appcompat.app.AlertDialog;

import app.ui.list.MediaEntry;
import net.cyravio.free.cast.CastCommunicationService;
import net.cyravio.free.ui.MainActivity;
import app.proxy.CastHelper;
import app.proxy.MediaUtils;

/**
 * One runnable with two uses chosen by mode: 0 dismisses a progress dialog and casts a MediaEntry,
 * 1 starts a stream cast. Fields are reused with different meanings per mode.
 */
public final class PlaybackLauncher implements Runnable {
    public final String mimeType;
    public final Activity activity;
    public final String url;
    public final String headers;
    public final String userAgent;
    public final String referer;
    public final Object dialogOrName;
    public final Object mediaItem;
    public final boolean isCastable;
    public final int mode;

    public PlaybackLauncher(
        MainActivity activity,
        AlertDialog dialog,
        boolean isCastable,
        String mimeType,
        String url,
        String contentLength,
        MediaEntry mediaItem,
        String headers,
        String userAgent
    ) {
        // In mode 0, headers holds the probe's Content-Length, userAgent the request headers and
        // referer the user agent.
        this.mode = 0;
        this.activity = activity;
        this.dialogOrName = dialog;
        this.mediaItem = mediaItem;
        this.url = url;
        this.mimeType = mimeType;
        this.headers = contentLength;
        this.userAgent = headers;
        this.referer = userAgent;
        this.isCastable = isCastable;
    }

    public PlaybackLauncher(
        String localUri,
        Activity activity,
        String url,
        String headers,
        String userAgent,
        String referer,
        String mediaName,
        String playbackSpeed,
        boolean enableAudioPassthrough
    ) {
        // In mode 1, mimeType holds the local URI, dialogOrName the media name, mediaItem the
        // playback speed and isCastable the audio passthrough flag.
        this.mode = 1;
        this.activity = activity;
        this.url = url;
        this.headers = headers;
        this.userAgent = userAgent;
        this.mimeType = localUri;
        this.referer = referer;
        this.dialogOrName = mediaName;
        this.mediaItem = playbackSpeed;
        this.isCastable = enableAudioPassthrough;
    }

    @Override
    public void run() {
		final boolean isCastable = this.isCastable;
		final Object mediaItem = this.mediaItem;
		final Object dialogOrName = this.dialogOrName;

		switch (mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.activity;

                // Nothing is touched once the activity is finishing, so a late callback cannot
                // dismiss a dialog of a dead window.
                if (!activity.isFinishing()) {
                    // Dismissal of progress dialog
                    ((AlertDialog) dialogOrName).dismiss();

                    // Launching media to a Cast session
                    if (MainActivity.isCastConnected() && isCastable) {
                        String mimeType = this.mimeType;
                        // Both HLS and DASH playlist types count as isHls here and keep a stream
                        // off the transcoding path.
                        boolean isHls = mimeType != null && (mimeType.equals("application/vnd.apple.mpegurl") || mimeType.equals("application/dash+xml"));
                        String url = this.url;
                        String fileName = URLUtil.guessFileName(url, null, mimeType);
                        // Assumes a connected device exists whenever isConnected() is true; no
                        // null check is made here.
                        String serviceNames = CastCommunicationService.connectedDevice.getConnectedServiceNames();
                        MediaEntry mediaItem2 = (MediaEntry) mediaItem;

                        // Streams that need FFmpeg are started through the transcoding service after a short delay
                        if (!url.startsWith("https://") && (url.startsWith("mms://") || url.startsWith("mmsh://") || url.startsWith("rtmp://") || url.startsWith("rtsp://") || this.headers == null && (fileName.endsWith(".bin") || fileName.endsWith(".ts")) && !isHls && (activity.preferences.getBoolean("ffmpegEnableCompatibility", false) || activity.preferences.getBoolean("ffmpegEnableTranscode", false) || serviceNames.contains("Chromecast") || serviceNames.contains("FireTV") || serviceNames.contains("Roku")))) {
                            // Non-https mms, mmsh, rtmp and rtsp URLs always go to the transcoder;
                            // .bin or .ts files without a Content-Length only do when not a
                            // playlist and FFmpeg is enabled or the receiver is Chromecast, FireTV
                            // or Roku. The 500 ms delay runs the launch on the main looper after
                            // the dialog is gone.
                            new Handler(Looper.getMainLooper()).postDelayed(new LaunchTask(activity, mediaItem2, url, mimeType, this.userAgent, this.referer, 0), 500);
                        } else {
                            CastHelper.castMedia(activity, mediaItem2.mediaName, mediaItem2.mediaDescription, mediaItem2.mediaLogo, url, mimeType, this.userAgent, this.referer);
                        }
                    }
                }
                break;
            }

            case 1: {
                String mimeType = this.mimeType;

                // A local path is served through the local HTTP server
                if (mimeType.startsWith("/")) {
                    String localAddress = MediaUtils.getLocalAddress();

                    CastHelper.castStream(1, activity, url, headers, userAgent, MediaUtils.encodeUrl("http://" + localAddress + ":3489" + mimeType), referer, (String) dialogOrName, (String) mediaItem);
                } else {
                    // Audio passthrough picks cast mode 3, otherwise 2.
                    int mode = isCastable ? 3 : 2;

                    CastHelper.castStream(mode, activity, url, headers, userAgent, mimeType, referer, (String) dialogOrName, (String) mediaItem);
                }
                break;
            }
        }
    }
}
