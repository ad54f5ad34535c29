/*
 * Background work behind several dialogs, with mode fixed by the chosen constructor. The four
 * shared fields hold different things in each mode. Mode 0 probes a stream URL to find its MIME
 * type and then posts PlaybackLauncher to the UI thread. Mode 1 starts casting with a subtitle
 * track. Mode 2 fetches account data over HTTP and then posts this class in mode 3 to the UI
 * thread. Mode 3 turns that JSON into an account-info dialog. Modes 0 to 2 block on network calls,
 * so they are started on a worker thread.
 */
package app.callback;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.connectsdk.core.SubtitleInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.Arrays;

import net.cyravio.free.R;
import net.cyravio.free.ui.MainActivity;
import net.cyravio.free.cast.CastCommunicationService;

import org.json.JSONObject;

import app.proxy.AppUtils;
import app.proxy.CastHelper;
import app.proxy.HttpUtils;
import app.proxy.MediaUtils;
import app.ui.list.MediaEntry;

public final class PlaybackStartTask implements Runnable {
    /**
     * Set only by the constructors: 0 probe, 1 cast, 2 fetch, 3 show account info.
     */
    public final int mode;
    public final Activity activity;
    public final AlertDialog dialog;
    public final String text;
    public final String url;
    public final Object payload;
    public final String agent;
    public final Object state;

    /**
     * Mode 0: probes a stream URL off the UI thread; text holds the caller's MIME type, agent the
     * request headers, payload the user agent and state the MediaEntry that the launcher receives.
     */
    public PlaybackStartTask(MainActivity activity, String mimeType, String url, String headers, String userAgent, AlertDialog dialog, MediaEntry item) {
        this.mode = 0;
        this.activity = activity;
        this.text = mimeType;
        this.url = url;
        this.agent = headers;
        this.payload = userAgent;
        this.dialog = dialog;
        this.state = item;
    }

    /**
     * Mode 1: starts casting with a subtitle track served from the local port; must run off the UI
     * thread, and the dialog is dismissed when it ends. text holds the subtitle folder, url the
     * title, agent the image URL, payload the media URL and state its MIME type.
     */
    public PlaybackStartTask(String subtitleDirectory, Activity activity, String title, String imageUrl, String mediaUrl, String mimeType, AlertDialog dialog) {
        this.mode = 1;
        this.text = subtitleDirectory;
        this.activity = activity;
        this.url = title;
        this.agent = imageUrl;
        this.payload = mediaUrl;
        this.state = mimeType;
        this.dialog = dialog;
    }

    /**
     * Mode 2: text is the URL to fetch and payload the preferences used to build the user agent.
     * url and agent are passed on as the mode 3 button labels, and state becomes the mode 3
     * positive-button listener.
     */
    public PlaybackStartTask(String text, Activity activity, SharedPreferences prefs, AlertDialog dialog, String url, androidx.media3.ui.DialogChoiceListener value, String agent) {
        this.mode = 2;
        this.text = text;
        this.activity = activity;
        this.payload = prefs;
        this.dialog = dialog;
        this.url = url;
        this.state = value;
        this.agent = agent;
    }

    /**
     * Mode 3: text is the fetched response, url and agent are the positive and negative button
     * labels, payload is the positive listener, and state is null, so the negative button has no
     * listener.
     */
    public PlaybackStartTask(Activity activity, AlertDialog dialog, String content, String target, androidx.media3.ui.DialogChoiceListener value, String session) {
        this.mode = 3;
        this.activity = activity;
        this.dialog = dialog;
        this.text = content;
        this.url = target;
        this.payload = value;
        this.agent = session;
        this.state = null;
    }

    @Override
    public final void run() {
        // Passed to the launcher; stays false only when an http(s) connection could not be opened.
        boolean success = false;
        String contentLength = null;
        switch (mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.activity;
                String headers = agent;
                String userAgent = (String) payload;
                String mimeType = text;
                // Non-http URLs are not probed; they count as success and keep the caller's MIME
                // type.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    success = true;
                } else {
                    // A null connection leaves success false and contentLength null, and the
                    // launcher is still posted.
                    HttpURLConnection connection = HttpUtils.openGetConnection(url, headers, userAgent);
                    if (connection != null) {
                        contentLength = connection.getHeaderField("Content-Length");
                        String contentType = connection.getContentType();
                        try {
                            // Sniff the first bytes of the stream to pick a MIME type
                            InputStream stream = connection.getInputStream();
                            // Only one read of up to 4096 bytes is made; a short first chunk may
                            // hold too little text for the markers below to be found.
                            byte[] buffer = new byte[4096];
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            int read = stream.read(buffer);
                            // An empty stream (read returns -1) keeps the caller's MIME type.
                            if (read >= 0) {
                                output.write(buffer, 0, read);
                                // The text is trimmed and lowercased, so a body starting "
                                // #EXTM3U" still matches "#extm3u". The content markers take
                                // priority over the server's Content-Type.
                                String data = output.toString("US-ASCII").trim().toLowerCase();
                                if (data.startsWith("#extm3u")) {
                                    mimeType = "application/vnd.apple.mpegurl";
                                } else if (data.contains("<mpd ")) {
                                    mimeType = "application/dash+xml";
                                } else if (contentType != null) {
                                    mimeType = contentType.toLowerCase();
                                } else {
                                    mimeType = "application/octet-stream";
                                }
                            }
                            stream.close();
                        } catch (Exception e) {
                        }
                        // A read error above is swallowed, yet the connection is still closed and
                        // the probe still counts as a success, with whatever MIME type was set
                        // before the error.
                        connection.disconnect();
                        success = true;
                    }
                }
                // Posted to the UI thread in every outcome, so the launcher always receives the
                // dialog.
                activity.runOnUiThread(new PlaybackLauncher(activity, dialog, success, mimeType, url, contentLength, (MediaEntry) state, headers, userAgent));
                return;
            }
            case 1: {
                Activity activity = this.activity;
                String title = url;
                String imageUrl = agent;
                String mediaUrl = (String) payload;
                String mediaType = (String) state;
                try {
                    String baseUrl = MediaUtils.encodeUrl("http://" + MediaUtils.getLocalAddress() + ":3489" + text);
                    SubtitleInfo.Builder info;
                    String mimeType;
                    // These cast targets get WebVTT subtitles, all others SRT
                    if (CastCommunicationService.connectedDevice == null || !CastCommunicationService.connectedDevice.isConnected() || !Arrays.asList("Chromecast", "FireTV", "Roku").contains(CastCommunicationService.connectedDevice.getConnectedServiceNames())) {
                        info = new SubtitleInfo.Builder(baseUrl + "/subtitle.srt");
                        info.setLabel("Default");
                        info.setLanguage("Default");
                        mimeType = "text/srt";
                    } else {
                        info = new SubtitleInfo.Builder(baseUrl + "/subtitle.vtt");
                        info.setLabel("Default");
                        info.setLanguage("Default");
                        mimeType = "text/vtt";
                    }
                    info.setMimeType(mimeType);
                    CastHelper.startCasting(activity, title, activity.getString(R.string.app_name), imageUrl, mediaUrl, mediaType, info.build(), null);
                } catch (Exception ignored) {
                } finally {
                    // The finally block closes the progress dialog whether or not casting started,
                    // unless the activity is finishing.
                    if (!activity.isFinishing()) {
                        dialog.dismiss();
                    }
                }
                return;
            }
            case 2: {
                SharedPreferences prefs = (SharedPreferences) payload;
                Activity activity = this.activity;
                // Blocking request on this worker thread; its result goes to mode 3 unchecked.
                String resolved = HttpUtils.request(this.text, null, null, MediaUtils.getUserAgent(activity, prefs));
                // The listener stored in state here becomes payload, the positive-button listener,
                // in mode 3.
                activity.runOnUiThread(new PlaybackStartTask(activity, dialog, resolved, url, (androidx.media3.ui.DialogChoiceListener) state, agent));
                return;
            }
            default: {
                // In mode 3 nothing is shown if the activity is finishing, and the dialog stays as
                // it is.
                if (!activity.isFinishing()) {
                    dialog.dismiss();
                    try {
                        // Any missing key or unparsable text throws and ends in the error toast
                        // below.
                        JSONObject root = new JSONObject(text);
                        JSONObject user = root.getJSONObject("user_info");
                        JSONObject server = root.getJSONObject("server_info");
                        StringWriter writer = new StringWriter();
                        writer.append(activity.getString(R.string.accountinfo_Username)).append(": ").append(user.getString("username")).append("\n");
                        writer.append(activity.getString(R.string.accountinfo_Password)).append(": ").append(user.getString("password")).append("\n");
                        // An is_trial value of exactly "1" shows the trial label; any other value
                        // shows the member label.
                        String type = user.getString("is_trial").equals("1") ? activity.getString(R.string.accountinfo_Trial) : activity.getString(R.string.accountinfo_Member);
                        writer.append("\n");
                        writer.append(activity.getString(R.string.accountinfo_AccountType)).append(": ").append(type).append("\n");
                        writer.append(activity.getString(R.string.accountinfo_AccountStatus)).append(": ").append(user.getString("status")).append("\n");
                        writer.append("\n");
                        writer.append(activity.getString(R.string.accountinfo_Message)).append("\n");
                        writer.append(user.getString("message")).append("\n");
                        writer.append("\n");
                        writer.append(activity.getString(R.string.accountinfo_ConnectionInfo)).append("\n");
                        writer.append(activity.getString(R.string.accountinfo_ActiveConnections)).append(": ").append(user.getString("active_cons")).append("\n");
                        writer.append(activity.getString(R.string.accountinfo_MaxConnections)).append(": ").append(user.getString("max_connections")).append("\n");
                        writer.append("\n");
                        writer.append(activity.getString(R.string.accountinfo_SubscriptionInfo)).append("\n");
                        writer.append(activity.getString(R.string.accountinfo_StartDate)).append(": ").append(MediaUtils.formatTimestamp(user.getString("created_at"))).append("\n");
                        writer.append(activity.getString(R.string.accountinfo_ExpiryDate)).append(": ").append(MediaUtils.formatTimestamp(user.getString("exp_date"))).append("\n");
                        writer.append("\n");
                        writer.append(activity.getString(R.string.accountinfo_ServerInfo)).append("\n");
                        writer.append(activity.getString(R.string.accountinfo_Date)).append(": ").append(MediaUtils.formatTimestamp(server.getString("timestamp_now"))).append("\n");
                        writer.append(activity.getString(R.string.accountinfo_TimeZone)).append(": ").append(server.getString("timezone")).append("\n");
                        AppUtils.showDialog(activity, activity.getString(R.string.accountinfo_Title), writer.toString(), url, (DialogInterface.OnClickListener) payload, agent, (DialogInterface.OnClickListener) state);
                    } catch (Exception ignored) {
                        Toast.makeText(activity, activity.getString(R.string.accountinfo_Error), Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
        }
    }
}
