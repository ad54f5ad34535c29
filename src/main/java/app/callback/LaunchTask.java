/*
 * A runnable whose untyped fields change meaning by mode. In mode 0, activity is a MainActivity
 * and context a MediaEntry. If storage permission is granted, it shows the FFmpeg dialog and
 * starts FfmpegTranscodeService with the entry's name, description and logo plus the URL, MIME
 * type, headers and user agent; otherwise it shows the permission dialog. In any other mode,
 * activity is a SharedPreferences and context a Context, and the device identity, token and user
 * id are sent along with the string fields through HttpUtils.request.
 */
package app.callback;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import app.ui.list.MediaEntry;
import net.cyravio.free.cast.FfmpegTranscodeService;
import net.cyravio.free.ui.MainActivity;
import app.proxy.AppUtils;
import app.proxy.HttpUtils;
import app.proxy.MediaUtils;

/**
 * Mode 0 starts FFmpeg transcoding for a MediaEntry; any other mode posts device and media status,
 * with the fields holding preferences, a context and request values.
 */
public final class LaunchTask implements Runnable {
    public final int mode;
    public final Object activity;
    public final Object context;
    public final String url;
    public final String mimeType;
    public final String headers;
    public final String userAgent;

    public LaunchTask(
        Object activity,
        Object context,
        String url,
        String mimeType,
        String headers,
        String userAgent,
        int mode
    ) {
        this.mode = mode;
        this.activity = activity;
        this.context = context;
        this.url = url;
        this.mimeType = mimeType;
        this.headers = headers;
        this.userAgent = userAgent;
    }

    @Override
    public void run() {
		// Copied to locals once; each branch reads them under its own meaning.
		final String userAgent = this.userAgent;
		final String headers = this.headers;
		final String mimeType = this.mimeType;
		final String url = this.url;
		final Object context = this.context;
		final Object activity = this.activity;

		switch (mode) {
			case 0: {
				MainActivity mainActivity = (MainActivity) activity;

				// The task can run after a posted delay, so a finishing activity is skipped to
				// avoid showing a dialog on it.
				if (!mainActivity.isFinishing()) {
					if (MediaUtils.hasStoragePermission(mainActivity)) {
						// Start the FFmpeg transcoding service
						mainActivity.ffmpegDialog.show();

						Intent intent = new Intent(mainActivity, FfmpegTranscodeService.class);
						MediaEntry mediaItem2 = (MediaEntry) context;
						intent.putExtra("mediaName", mediaItem2.mediaName);
						intent.putExtra("mediaDescription", mediaItem2.mediaDescription);
						intent.putExtra("mediaLogo", mediaItem2.mediaLogo);
						intent.putExtra("mediaUrl", url);
						intent.putExtra("mediaMimeType", mimeType);
						intent.putExtra("headers", headers);
						intent.putExtra("userAgent", userAgent);
						// The result handler wraps a Handler on the main looper, so replies from
						// the service are handled on the main thread.
						intent.putExtra("ffmpegReceiver", mainActivity.new ResultHandler(new Handler(Looper.getMainLooper())));

						MediaUtils.startServiceCompat(mainActivity, intent);
					} else {
						MediaUtils.showPermissionDialog(mainActivity);
					}
				}
				break;
			}

			default: {
				// Send the device and media status
				HashMap<String, String> data = new HashMap<>();
				SharedPreferences preferences = (SharedPreferences) activity;
				// Missing preferences fall back to device id 0, an empty hash and status true.
				data.put("deviceId", String.valueOf(preferences.getLong("deviceId", 0)));
				data.put("deviceHash", preferences.getString("deviceHash", ""));
				data.put("deviceStatus", String.valueOf(preferences.getBoolean("deviceStatus", true)));
				Context context1 = (Context) context;
				data.put("token", AppUtils.getToken(context1));
				data.put("userId", AppUtils.getUserId(context1));
				// In this mode url, mimeType and headers carry the media id, status and message,
				// not request values.
				data.put("mediaId", url);
				data.put("status", mimeType);
				data.put("message", headers);

				// userAgent is passed as the first argument of HttpUtils.request in this mode, and
				// the last two arguments are null.
				HttpUtils.request(userAgent, data, null, null);
				break;
			}
		}
    }
}
