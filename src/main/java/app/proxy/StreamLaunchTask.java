/*
 * Background task with two jobs chosen by its constructor. Mode 0 starts PlaybackService with the
 * media URL, headers and user agent, then casts a video/mpeg URL on port 3491 of this device's
 * local address. Mode 1 loads a subtitle from an HTTP(S) URL, an HLS subtitle playlist or a local
 * file. It shifts the cues by the media's start position, writes raw, SRT and WebVTT copies into
 * the app directory, and hands off to PlaybackStartTask. It is meant for a background thread: mode
 * 1 makes blocking network calls, and all dialog work is posted through runOnUiThread.
 */
package app.proxy;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.connectsdk.core.SubtitleInfo;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cyravio.free.cast.PlaybackService;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import app.callback.PlaybackStartTask;

public final class StreamLaunchTask implements Runnable {
    /**
     * 0 or 1, fixed by the constructor; run does nothing for any other value.
     */
    public final int mode;

    public final Activity activity;
    public final String title;
    public final String imageUrl;
    public final String mediaUrl;
    public final String headers;
    public final String userAgent;
    public final String mediaName;

    /**
     * Holds a player listener in mode 0 and the mime type string in mode 1; run casts it to the
     * matching type per mode.
     */
    public final Object player;
    /**
     * Always null in mode 0, so the SubtitleInfo passed to startCasting in mode 0 is null; in mode 1
     * it holds the dialog.
     */
    public final Object extra;

    // Mode 0: stream mode
    public StreamLaunchTask(Activity activity, String mediaName, String mediaUrl, String headers, String userAgent, String title, String imageUrl, CastHelper.PlayerEventListener player) {
        this.mode = 0;
        this.activity = activity;
        this.mediaName = mediaName;
        this.mediaUrl = mediaUrl;
        this.headers = headers;
        this.userAgent = userAgent;
        this.title = title;
        this.imageUrl = imageUrl;
        this.extra = null;
        this.player = player;
    }

    // Mode 1: subtitle mode
    public StreamLaunchTask(String subtitleUrl, String subtitleHeaders, String subtitleUserAgent, Activity activity, AlertDialog dialog, String mediaUrl, String title, String imageUrl, String mimeType) {
        this.mode = 1;
        this.mediaName = subtitleUrl;
        this.mediaUrl = subtitleHeaders;
        this.headers = subtitleUserAgent;
        this.activity = activity;
        this.extra = dialog;
        this.userAgent = mediaUrl;
        this.title = title;
        this.imageUrl = imageUrl;
        this.player = mimeType;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // The service is started before casting, so the cast target is handed the local
                // URL only after the service has been asked to start.
                Intent service = new Intent(activity, PlaybackService.class);
                service.putExtra("mediaName", mediaName);
                service.putExtra("mediaUrl", mediaUrl);
                service.putExtra("headers", headers);
                service.putExtra("userAgent", userAgent);
                MediaUtils.startServiceCompat(activity, service);

                // The cast target gets a URL on this device, built from
                // MediaUtils.getLocalAddress(), instead of mediaUrl itself.
                String address = "http://" + MediaUtils.getLocalAddress() + ":3491/stream.mpeg";
                CastHelper.startCasting(activity, mediaName, title, imageUrl, address, "video/mpeg", (SubtitleInfo) extra, (CastHelper.PlayerEventListener) player);

                break;
            }
            case 1: {
                // Stays "error" unless a branch below produces text; the check after the branches
                // relies on this value.
                String subtitle = "error";

                // Only http and https names are fetched; anything else is read as a local file
                // path.
                if (mediaName.startsWith("http://") || mediaName.startsWith("https://")) {
                    // A name containing .m3u8 is treated as an HLS playlist whose segments are
                    // each fetched and merged into one subtitle.
                    if (mediaName.contains(".m3u8")) {
                        TimeUnit unit = TimeUnit.SECONDS;
                        // Read and write timeouts of 0 mean no limit in OkHttp, so only connecting
                        // is capped, at 15 seconds; redirects are followed, including between http
                        // and https.
                        OkHttpClient httpClient = new OkHttpClient.Builder().connectionPool(new ConnectionPool(5, 10, TimeUnit.MINUTES))
                                .connectTimeout(15L, unit).followRedirects(true).followSslRedirects(true)
                                .readTimeout(0L, unit).writeTimeout(0L, unit).build();
                        Request.Builder request = new Request.Builder().url(mediaName);

                        // JSON headers are copied onto the request except Range and User-Agent,
                        // compared case-insensitively; if parsing fails, no further headers are
                        // added from that point on.
                        if (mediaUrl != null && !mediaUrl.isEmpty()) {
                            try {
                                JSONObject headers = new JSONObject(mediaUrl);
                                Iterator<String> keys = headers.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    if (!Arrays.asList("range", "user-agent").contains(key.toLowerCase(Locale.ENGLISH))) {
                                        String val = headers.getString(key);
                                        request.addHeader(key, val);
                                    }
                                }
                            } catch (Exception e) {
                                /* Do nothing */
                            }
                        }

                        // The separate user agent, held in the headers field in this mode, is used
                        // in place of any User-Agent skipped from the JSON.
                        if (headers != null && !headers.isEmpty()) {
                            request.addHeader("User-Agent", headers);
                        }

                        // A failed call, a non-2xx status or a missing body leaves this value
                        // unchanged, so the playlist counts as unreadable.
                        String indexContent = "error";
                        try (Response response = httpClient.newCall(request.build()).execute()) {
                            if (response.isSuccessful() && response.body() != null) {
                                indexContent = response.body().string();
                            }
                        } catch (Exception e) {
                            /* Do nothing */
                        }

                        // An unreadable playlist still yields text: toWebVtt(0, "") returns only
                        // the "WEBVTT" header and a blank line, so the error path below is not
                        // taken.
                        if (indexContent.equals("error")) {
                            subtitle = SubtitleUtils.toWebVtt(0, "");
                        } else {
                            StringBuilder srtList = new StringBuilder();
                            String duration = null;
                            // Each #EXTINF tag sets duration, and the next non-comment line is its
                            // segment URI, resolved against the playlist URL and fetched with the
                            // same builder, so each segment is requested with the same headers; a
                            // URI that fails to resolve leaves duration set, and the following URI
                            // line is used instead.
                            for (String line : indexContent.split("\\R")) {
                                line = line.trim();
                                if (line.startsWith("#EXTINF:")) {
                                    duration = line;
                                } else if (!line.startsWith("#") && duration != null) {
                                    String srtUrl = MediaUtils.resolveUrl(mediaName, line);
                                    if (!srtUrl.equals("error")) {
                                        request.url(srtUrl);
                                        try (Response response = httpClient.newCall(request.build()).execute()) {
                                            if (response.isSuccessful() && response.body() != null) {
                                                // Each segment is turned into millisecond cues by
                                                // toPlainSrt before appending; a segment that fails
                                                // is skipped and the others are still merged.
                                                srtList.append(SubtitleUtils.toPlainSrt(response.body().string()));
                                            }
                                        } catch (Exception e) {
                                            /* Do nothing */
                                        }
                                        duration = null;
                                    }
                                }
                            }
                            // Merged cues are renumbered from 1 and written with WebVTT
                            // timestamps, with no shift yet.
                            subtitle = SubtitleUtils.toWebVtt(0, srtList.toString());
                        }
                    } else {
                        // Other URLs are fetched through HttpUtils.request with the header JSON
                        // and the user agent.
                        subtitle = HttpUtils.request(mediaName, null, mediaUrl, headers);
                    }
                } else {
                    try {
                        // Local files are read with the detected charset; any exception sets the
                        // result back to "error".
                        String charset = FileUtils.detectCharset(mediaName);
                        subtitle = FileUtils.readFileWithCharset(mediaName, charset);
                        if (charset.equals("WINDOWS-1252")) {
                            // Runs of one to five dots or commas are removed, then each byte
                            // (platform default charset) is written as its unsigned decimal value
                            // with no separator, e.g. bytes 32 and -61 give "32195".
                            byte[] sample = subtitle.replaceAll("[.,]{1,5}", "").getBytes();
                            StringBuilder sSample = new StringBuilder();
                            for (byte b : sample) {
                                int value = b > 0 ? b : 256 + b;
                                sSample.append(value);
                            }
                            // Re-read as WINDOWS-1254 when the unsigned byte values match one of these sequences
                            Pattern bytePattern = Pattern.compile("(32729712119518911432|32971951909719517619518932|3210010119517610510832|3210011119517611411732|321109711519518910832|3210510810111610519519010510932|321211171079711419518932)");
                            // The break makes this loop a single check, so the file is re-read at
                            // most once.
                            while (bytePattern.matcher(sSample).find()) {
                                subtitle = FileUtils.readFileWithCharset(mediaName, "WINDOWS-1254");
                                break;
                            }
                        }
                    } catch (Exception e) {
                        subtitle = "error";
                    }
                }

                // Failure is handed to a UI-thread task with the dialog, and no file is written.
                if (subtitle.equals("error")) {
                    activity.runOnUiThread(new androidx.core.content.res.MainThreadTask(15, activity, (AlertDialog) extra));
                } else {
                    String subtitleDirectory = FileUtils.getAppDir(activity);
                    // Without an app directory nothing can be written, so the dialog is dismissed
                    // (unless the activity is finishing) and the task stops.
                    if (subtitleDirectory.equals("error")) {
                        activity.runOnUiThread(new DismissDialogTask(activity, (AlertDialog) extra));
                        return;
                    }

                    // Offset is in milliseconds, from a startPosition parameter in seconds inside
                    // the media URL that mode 1 keeps in userAgent; e.g. startPosition=90 gives 90000.
                    int offset = 0;
                    Pattern offsetPattern = Pattern.compile("startPosition=(\\d*)");
                    Matcher offsetMatcher = offsetPattern.matcher(userAgent);
                    if (offsetMatcher.find()) {
                        try {
                            String offsetString = offsetMatcher.group(1);
                            if (offsetString != null) {
                                offset = Integer.parseInt(offsetString) * 1000;
                                // With a positive start and the playback service running, the
                                // position its stream starts at (seconds) replaces the parsed one.
                                if (offset > 0) {
                                    if (AppUtils.isServiceRunning(activity, PlaybackService.class)) {
                                        offset = (int) (PlaybackService.streamPosition * 1000);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            /* Do nothing */
                        }
                    }

                    // Converts to millisecond cues so the shifting below can read start and end
                    // times as plain integers.
                    subtitle = SubtitleUtils.toPlainSrt(subtitle);
                    Pattern srtPattern = Pattern.compile("\\s*(\\d*)\\s*-->\\s*(\\d*)\\s*");

                    StringBuilder offsetSrt = new StringBuilder();
                    int timer = 0;

                    // Cues are blocks separated by a blank line; those that start before offset
                    // are dropped, and the rest are renumbered from 1 and moved back, e.g. with
                    // offset 90000 the cue 95000 --> 97500 becomes 00:00:05,000 --> 00:00:07,500
                    // with SRT comma separators.
                    for (String block : subtitle.split("\\R{2}")) {
                        Matcher srtMatcher = srtPattern.matcher(block);
                        if (srtMatcher.find()) {
                            String startTime = srtMatcher.group(1);
                            String endTime = srtMatcher.group(2);
                            if (startTime != null && endTime != null) {
                                int start = Integer.parseInt(startTime);
                                int end = Integer.parseInt(endTime);
                                if (start >= offset) {
                                    timer++;
                                    offsetSrt.append(timer).append("\r\n");
                                    offsetSrt.append(SubtitleUtils.formatTimestamp(start - offset, ",")).append(" --> ").append(SubtitleUtils.formatTimestamp(end - offset, ",")).append("\r\n");
                                    offsetSrt.append(block.substring(srtMatcher.end())).append("\r\n").append("\r\n");
                                }
                            }
                        }
                    }

                    // The raw copy keeps the unshifted millisecond cues, while the .vtt copy gets
                    // the same shift as the .srt through toWebVtt; each file begins with a byte
                    // order mark.
                    String offsetContent = offsetSrt.toString();
                    String srt = SubtitleUtils.toWebVtt(offset, subtitle);
                    FileUtils.writeFile(subtitleDirectory + "/subtitle.raw", "\uFEFF" + subtitle);
                    FileUtils.writeFile(subtitleDirectory + "/subtitle.srt", "\uFEFF" + offsetContent);
                    FileUtils.writeFile(subtitleDirectory + "/subtitle.vtt", "\uFEFF" + srt);
                    // PlaybackStartTask runs on the UI thread and gets the directory, the media
                    // URL held in userAgent, the mime type held in player, and the dialog.
                    activity.runOnUiThread(new PlaybackStartTask(subtitleDirectory, activity, title, imageUrl, userAgent, (String) player, (AlertDialog) extra));
                }
                break;
            }
        }
    }
}
