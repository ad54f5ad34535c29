/*
 * Runs one of two jobs on a folder, chosen by kind: confirming a folder picked in a dialog, or
 * saving a media source into a folder for FileDownloadService. The save job probes an http(s)
 * source with HttpURLConnection, works out a file name and size, and then picks either a direct
 * byte copy or an FFmpeg HLS recording; sources that are not http always go to FFmpeg. Before
 * either starts, it writes info.txt into the folder and stores the record's id, relative folder
 * and output path in the service's shared preferences. The steps share state through fields on the
 * service: progress, viaFfmpeg, playlistFile, stopped and copyFinished. The service is stopped
 * here when the source is rejected, when an exception is caught, or after a direct copy, while an
 * FFmpeg recording keeps running asynchronously.
 */
package androidx.media3.common.util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.appcompat.app.AlertDialog;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import net.cyravio.free.R;
import net.cyravio.free.cast.FileDownloadService;

import org.json.JSONException;
import org.json.JSONObject;

import app.proxy.FileUtils;
import app.proxy.MediaUtils;

import ffmpeg.RecordStartAction;

/**
 * Tasks on a folder, picked by kind: 7 closes a dialog and hands the folder's path to a
 * callback; any other kind probes FileDownloadService's source and downloads or records it into
 * the folder. Each kind casts the untyped values to its own types.
 */
public final class FolderTask implements Runnable {
    /**
     * Picks the branch in run: 7 confirms a folder, and every other value saves media.
     */
    public final int kind;
    /**
     * An AlertDialog for kind 7, otherwise the FileDownloadService whose fields drive and record
     * the save.
     */
    public final Object receiver;
    /**
     * A MediaUtils.PathCallback for kind 7, otherwise the target folder's path as a String.
     */
    public final Object argument;
    /**
     * A File for kind 7, otherwise a root path String that is cut out of absolute paths to make
     * them relative.
     */
    public final Object extra;

    /**
     * The first value is the receiver the action works on and the second its main argument; kind
     * must match the switch cases, and any value other than 7 falls into the download branch.
     */
    public FolderTask(Object receiver, Object argument, Object extra, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
        this.extra = extra;
    }

    /**
     * The default branch opens a network connection and copies the stream synchronously, so on
     * Android it has to run off the main thread.
     */
    @Override
    public final void run() {
        // Each case casts the values to fixed types, so building a FolderTask with the wrong kind
        // for its values fails with ClassCastException when it runs.
        switch (this.kind) {
            case 7:
                MediaUtils.PathCallback callback = (MediaUtils.PathCallback) argument;
                AlertDialog dialog = (AlertDialog) receiver;
                File folder = (File) extra;
                // The dialog is dismissed before the callback receives the path, so the callback
                // never sees it still open.
                dialog.dismiss();
                callback.onPathSelected(folder.getAbsolutePath());
                return;
            default:
                FileDownloadService service = (FileDownloadService) receiver;
                String folderPath = (String) argument;
                String rootPath = (String) extra;
                HttpURLConnection urlConnection = null;
                try {
                    // The prefix test also admits https URLs, since they start with "http" too.
                    if (service.mediaUrl.startsWith("http")) {
                        urlConnection = (HttpURLConnection) new URL(service.mediaUrl).openConnection();
                        // Connecting and each read give up after 15 seconds, and the resulting
                        // exception ends the job through the catch below.
                        urlConnection.setConnectTimeout(15000);
                        urlConnection.setInstanceFollowRedirects(true);
                        urlConnection.setReadTimeout(15000);
                        if (service.userAgent != null && !service.userAgent.isEmpty()) {
                            urlConnection.setRequestProperty("User-Agent", service.userAgent);
                        }
                        // Headers arrive as a JSON object string. A Range header is forced to
                        // bytes=0- so the copy starts at the first byte, and a user-agent key is
                        // skipped so the service's own user agent wins. If the JSON is malformed,
                        // the headers already set stay and the rest are dropped.
                        if (service.headers != null && !service.headers.isEmpty()) {
                            try {
                                JSONObject json = new JSONObject(service.headers);
                                Iterator<String> keys = json.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    if (key.equalsIgnoreCase("range")) {
                                        urlConnection.setRequestProperty(key, "bytes=0-");
                                    } else if (!key.equalsIgnoreCase("user-agent")) {
                                        urlConnection.setRequestProperty(key, json.get(key).toString());
                                    }
                                }
                            } catch (JSONException ignore) {}
                        }
                        // Only 200 and 206 go on. Any other status stops the service and returns
                        // before info.txt or the preferences are written.
                        if (!Arrays.asList(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_PARTIAL).contains(urlConnection.getResponseCode())) {
                            urlConnection.disconnect();
                            service.stopService(new Intent(service, FileDownloadService.class));
                            return;
                        } else {
                            String fileName = URLUtil.guessFileName(service.mediaUrl, urlConnection.getHeaderField("Content-Disposition"), urlConnection.getContentType());
                            // Long names keep 25 characters before the last dot plus the
                            // extension. For example, a 60-character name with its dot at index 55
                            // becomes substring(30), which is 30 characters. With no dot,
                            // lastIndexOf gives -1, max(0, -26) is 0, and the whole name stays.
                            if (fileName.length() > 50) {
                                fileName = fileName.substring(Math.max(0, fileName.lastIndexOf(".") - 25));
                            }
                            // For example, Content-Length "1048576" sets the total to 1048576,
                            // while a missing or unparsable header sets it to -1, meaning the size
                            // is unknown.
                            String strSize = urlConnection.getHeaderField("Content-Length");
                            if (strSize != null) {
                                try {
                                    service.progress[1] = Long.parseLong(strSize);
                                } catch (Exception ignore) {
                                    service.progress[1] = -1;
                                }
                            } else {
                                service.progress[1] = -1;
                            }
                            // Plain media files are saved as they are; anything else is recorded as HLS through FFmpeg
                            service.viaFfmpeg = !fileName.toLowerCase(Locale.ENGLISH).matches("^.*(?:\\.avi|\\.mkv|\\.mp4|\\.mpg|\\.mp3|\\.nsv|\\.wav|\\.aac|\\.flac|\\.ogg|\\.m4a)(?:\\?.*|$)");
                            // The FFmpeg route writes an HLS playlist in the folder instead of
                            // saving the file under its own name.
                            if (service.viaFfmpeg) {
                                service.playlistFile = new File(folderPath + "/playlist.m3u8");
                            } else {
                                service.playlistFile = new File(folderPath + "/" + fileName);
                            }
                        }
                    } else {
                        // Non-http sources such as rtsp have no size to read and always take the
                        // FFmpeg route.
                        service.progress[1] = -1;
                        service.viaFfmpeg = true;
                        service.playlistFile = new File(folderPath + "/playlist.m3u8");
                    }
                    // A JSONException here skips both info.txt and the preference writes, but the
                    // download still goes ahead.
                    try {
                        JSONObject mediaInfo = new JSONObject();
                        mediaInfo.put("recordId", service.mediaId);
                        mediaInfo.put("recordName", FileDownloadService.mediaName);
                        mediaInfo.put("recordDescription", service.getString(R.string.app_name));
                        mediaInfo.put("recordDate", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(new Date()));
                        // For example, rootPath "/storage/x" with output
                        // "/storage/x/rec/playlist.m3u8" stores "/rec/playlist.m3u8".
                        mediaInfo.put("playlistUrl", service.playlistFile.getAbsolutePath().replace(rootPath, ""));
                        FileUtils.writeFile(folderPath + "/info.txt", mediaInfo.toString());
                        SharedPreferences.Editor prefsEdit = service.mSharedPreferences.edit();
                        prefsEdit.putString("recordMediaId", service.mediaId);
                        prefsEdit.putString("recordMediaPath", folderPath.replace(rootPath, ""));
                        // Unlike the folder path above, the output path is stored in absolute
                        // form.
                        prefsEdit.putString("recordMediaUrl", service.playlistFile.getAbsolutePath());
                        prefsEdit.apply();
                    } catch (JSONException ignore) {}
                    // A source that is not http never opens a connection, so it always lands in
                    // this branch.
                    if (service.viaFfmpeg || urlConnection == null) {
                        ArrayList<String> cmd = new ArrayList<>();
                        StringBuilder headers = new StringBuilder();
                        if (service.userAgent != null && !service.userAgent.isEmpty()) {
                            headers.append("User-Agent").append(": ").append(service.userAgent).append("\r\n");
                        }
                        // Each header line ends with CRLF, which FFmpeg's -headers option expects.
                        // A user-agent key hits continue, so it adds no empty line, and a Range
                        // value again becomes bytes=0-.
                        if (service.headers != null && !service.headers.isEmpty()) {
                            try {
                                JSONObject json = new JSONObject(service.headers);
                                Iterator<String> keys = json.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    if (key.equalsIgnoreCase("range")) {
                                        headers.append(key).append(": ").append("bytes=0-");
                                    } else if (!key.equalsIgnoreCase("user-agent")) {
                                        headers.append(key).append(": ").append(json.get(key));
                                    } else {
                                        continue;
                                    }
                                    headers.append("\r\n");
                                }
                            } catch (JSONException ignore) {}
                        }
                        // A default user agent is added only when neither the service's user agent
                        // nor any header produced a line.
                        if (headers.length() == 0) {
                            headers.append("User-Agent").append(": ").append(MediaUtils.getUserAgent(service, service.mSharedPreferences)).append("\r\n");
                        }
                        // The header block and the reconnect options are passed only for http
                        // sources, with waits between retries capped at 15 seconds. Rtsp uses TCP
                        // transport, and other schemes get no input options.
                        if (service.mediaUrl.startsWith("http")) {
                            cmd.add("-headers");
                            cmd.add(headers.toString());
                            cmd.add("-reconnect");
                            cmd.add("1");
                            cmd.add("-reconnect_at_eof");
                            cmd.add("1");
                            cmd.add("-reconnect_streamed");
                            cmd.add("1");
                            cmd.add("-reconnect_delay_max");
                            cmd.add("15");
                        } else if (service.mediaUrl.startsWith("rtsp")) {
                            cmd.add("-rtsp_transport");
                            cmd.add("tcp");
                        }
                        cmd.add("-i");
                        cmd.add(service.mediaUrl);
                        // Keeps every input stream except data and subtitle streams.
                        cmd.add("-map");
                        cmd.add("0");
                        cmd.add("-dn");
                        cmd.add("-sn");
                        // Transcoding to H.264 and AAC is opt-in through a preference. Only that
                        // route posts a RecordStartAction with the service to the main thread.
                        if (service.mSharedPreferences.getBoolean("ffmpegEnableTranscode", false)) {
                            cmd.add("-c:v");
                            cmd.add("libx264");
                            cmd.add("-c:a");
                            cmd.add("aac");
                            cmd.add("-preset");
                            cmd.add("ultrafast");
                            new Handler(Looper.getMainLooper()).post(new RecordStartAction(service, 1));
                        } else {
                            cmd.add("-c:v");
                            cmd.add("copy");
                            cmd.add("-c:a");
                            cmd.add("copy");
                        }
                        // Segments are numbered from 10000 and written as media_%05d.ts, so the
                        // first is media_10000.ts. Each targets 5 seconds, list size 0 keeps every
                        // entry in the playlist, and append_list continues an existing playlist
                        // instead of overwriting it.
                        cmd.add("-start_number");
                        cmd.add("10000");
                        cmd.add("-hls_time");
                        cmd.add("5");
                        cmd.add("-hls_list_size");
                        cmd.add("0");
                        cmd.add("-hls_flags");
                        cmd.add("append_list");
                        cmd.add("-hls_segment_filename");
                        cmd.add(folderPath + "/media_%05d.ts");
                        cmd.add("-f");
                        cmd.add("hls");
                        cmd.add(service.playlistFile.getAbsolutePath());
                        // executeAsync returns right away. Because viaFfmpeg stays true, the
                        // service is not stopped below while the recording runs.
                        FFmpeg.executeAsync(cmd.toArray(new String[0]), new androidx.activity.result.MultiListener(service, 18));
                        Config.enableLogCallback(new androidx.activity.result.DownloadProgressLogCallback(service));
                    } else {
                        // The body is copied in 4096-byte chunks, and each chunk is flushed after
                        // it is written.
                        InputStream input = urlConnection.getInputStream();
                        FileOutputStream output = new FileOutputStream(service.playlistFile.getAbsolutePath());
                        byte[] buffer = new byte[4096];
                        long dlbytes = 0;
                        while (true) {
                            int len = input.read(buffer);
                            // The stop flag is checked after each read, so a stop leaves a partial
                            // file holding what has been written so far.
                            if (len == -1 || service.stopped) {
                                break;
                            }
                            dlbytes += len;
                            if (dlbytes > 0) {
                                // progress[0] holds the bytes copied so far and is compared
                                // against the total in progress[1]. The duration and position
                                // strings are cleared on this route.
                                service.progress[0] = dlbytes;
                                service.duration = "";
                                service.position = "";
                            }
                            output.write(buffer, 0, len);
                            output.flush();
                        }
                        output.flush();
                        output.close();
                        input.close();
                        // copyFinished is set only when the copy ended on its own, not when
                        // the stop flag broke the loop.
                        if (!service.stopped) {
                            service.copyFinished = true;
                        }
                    }
                } catch (Exception ignore) {
                    // After a failure no recording runs, so the service ends below on either route.
                    service.viaFfmpeg = false;
                }
                // The connection is released on every path that reaches this point, whether the
                // job succeeded or failed.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                // The service ends here after a direct copy, after a caught exception, or on the
                // non-FFmpeg route, but not while an FFmpeg recording is running.
                if (!service.viaFfmpeg) {
                    service.stopService(new Intent(service, FileDownloadService.class));
                }
                return;
        }
    }
}
