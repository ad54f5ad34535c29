/*
 * Static helpers for a media player: stream URL handling (resolving, percent-encoding, choosing an
 * HLS variant, guessing MIME types), ExoPlayer source setup, time formatting, and Android glue for
 * permissions, services, sharing, dialogs, highlights and ad requests. Several methods turn
 * failures into return values such as "error", "" or "-" instead of throwing. Slow work leaves the
 * calling thread: convertVideo starts FFmpeg asynchronously and checkAccount starts a thread. Each
 * first shows a dialog from createProgressDialog and hands that dialog to the code that carries
 * the work on.
 */
package app.proxy;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.OptIn;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import net.cyravio.free.R;
import net.cyravio.free.cast.CastCommunicationService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.DialogActionListener;
import app.callback.GenericClickListener;
import app.callback.PlaybackStartTask;

public final class MediaUtils {

    /**
     * convertVideo hands this on to VideoConvertCallback together with the source file, target
     * file and dialog.
     */
    public interface PathCallback {
        void onPathSelected(final String convertedFilePath);
    }

    public static String resolveUrl(final String base, final String relative) {
        if (relative == null || relative.isEmpty()) return "error";

        if (relative.startsWith("http://") || relative.startsWith("https://")) return relative;

        try {
            final URL baseUrl = new URL(base);
            if (relative.startsWith("//")) {
                return baseUrl.getProtocol() + ":" + relative;
            }

            // The port is added only when the base names one; getPort returns -1 otherwise.
            final String scheme = baseUrl.getProtocol() + "://" + baseUrl.getHost() + (baseUrl.getPort() != -1 ? ":" + baseUrl.getPort() : "");
            if (relative.startsWith("/")) {
                return scheme + relative;
            }

            final String path = baseUrl.getPath().substring(0, baseUrl.getPath().lastIndexOf("/") + 1);
            final File resolved = new File(path + relative);
            // getCanonicalPath collapses "." and ".." segments; the backslash replacement keeps
            // the result a URL path where the file separator is a backslash.
            return scheme + resolved.getCanonicalPath().replace("\\", "/");
        } catch (Exception e) {
            return "error";
        }
    }

    /**
     * From API 30 (above Q, API 29) this reports true without checking. On API 29 and below, both
     * external-storage read and write must be granted.
     */
    public static boolean hasStoragePermission(final Context context) {
        // Check android version
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) return true;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Remuxes a file into export.mp4 in the same folder through FFmpeg. -map 0 takes all input
     * streams, -dn and -sn then drop data and subtitle streams, and video and audio are copied
     * without re-encoding. The progress dialog stays up while FFmpeg runs.
     */
    public static void convertVideo(final Activity activity, final String path, final PathCallback callback) {
        // Matches names such as media_12.ts, capturing the digits; it goes to the log listener
        // registered below.
        final Pattern pattern = Pattern.compile("media_(\\d*)\\.ts");
        final File file = new File(path);
        final File target = new File(file.getParent() + "/export.mp4");
        // An earlier export is removed first, since ffmpeg does not overwrite its target.
        if (target.exists()) target.delete();

        final AlertDialog dialog = createProgressDialog(activity, activity.getString(R.string.convertvideo_Message)).show();

        // Build command
        final List<String> parameters = new ArrayList<>();
        parameters.add("-i");
        // The single quotes keep a path that contains spaces as one argument once the parameters
        // are joined into a single command string.
        parameters.add("'" + file.getAbsolutePath() + "'"); // Source
        parameters.add("-map");
        parameters.add("0");
        parameters.add("-dn");
        parameters.add("-sn");
        parameters.add("-c:v");
        parameters.add("copy");
        parameters.add("-c:a");
        parameters.add("copy");
        parameters.add("'" + target.getAbsolutePath() + "'"); // Target

        final String command = TextUtils.join(" ", parameters);
        FFmpeg.executeAsync(command, new VideoConvertCallback(file, target, activity, dialog, callback));
        Config.enableLogCallback(new androidx.activity.result.MultiListener(pattern, 14));

        // Cancel handling for the conversion dialog
        dialog.setOnCancelListener(new ConversionCancelListener(target));
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new GenericClickListener(target, 4));
        dialog.show();
    }

    /**
     * An empty or missing AdsContentRating preference leaves the extras bundle empty, so no
     * max_ad_content_rating cap is sent.
     */
    public static AdRequest buildAdRequest(final SharedPreferences sharedPreferences) {
        // Read parental settings
        final Bundle extras = new Bundle();
        final String rating = sharedPreferences.getString("AdsContentRating", "");
        if (!rating.isEmpty()) extras.putString("max_ad_content_rating", rating);
        return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }

    /**
     * Looks up the text after the last dot, lowercased, in a fixed table. Null or empty input
     * gives null; no dot, a trailing dot or an unknown extension gives application/octet-stream.
     * The whole string is searched, so "a.mp4?x=1" looks up "mp4?x=1" and falls back to
     * octet-stream.
     */
    public static String getMimeType(final String url) {
        if (url == null || url.isEmpty()) return null;
        int dotPos = url.lastIndexOf('.');
        if (dotPos == -1 || dotPos == url.length() - 1) return "application/octet-stream";

        final HashMap<String, String> lookup = new HashMap<>();
        lookup.put("3gp", "video/3gpp");
        lookup.put("3g2", "video/3gpp2");
        lookup.put("asf", "video/x-ms-asf");
        lookup.put("avi", "video/x-msvideo");
        lookup.put("dat", "video/mpeg");
        lookup.put("mpeg", "video/mpeg");
        lookup.put("mpg", "video/mpeg");
        lookup.put("vob", "video/mpeg");
        lookup.put("divx", "video/divx");
        lookup.put("flv", "video/x-flv");
        lookup.put("gif", "image/gif");
        lookup.put("jpeg", "image/jpeg");
        lookup.put("jpg", "image/jpeg");
        lookup.put("m3u8", "application/vnd.apple.mpegurl");
        lookup.put("m4v", "video/x-m4v");
        lookup.put("mkv", "video/x-matroska");
        lookup.put("mov", "video/quicktime");
        lookup.put("mp3", "audio/mp3");
        lookup.put("mp4", "video/mp4");
        lookup.put("mpd", "application/dash+xml");
        lookup.put("mts", "video/vnd.dlna.mpeg-tts");
        lookup.put("ogg", "audio/ogg");
        lookup.put("png", "image/png");
        lookup.put("rm", "application/vnd.rn-realmedia");
        lookup.put("rmvb", "application/vnd.rn-realmedia-vbr");
        lookup.put("srt", "text/srt");
        lookup.put("ts", "video/mp2t");
        lookup.put("txt", "text/plain");
        lookup.put("vtt", "text/vtt");
        lookup.put("webm", "video/webm");
        lookup.put("wmv", "video/x-ms-wmv");

        final String type = lookup.get(url.substring(dotPos + 1).toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * Takes milliseconds and prints mm:ss, or hh:mm:ss once an hour is reached; hours do not wrap.
     * Example: 3725000 gives 1 hour, 62 % 60 = 2 minutes and 5 seconds, printed 01:02:05. 65000
     * gives 01:05.
     */
    public static String formatDuration(final int duration) {
        final int hours = duration / 3600 / 1000;
        final int minutes = duration / 60 / 1000 % 60;
        final int seconds = duration / 1000 % 60;
        return hours > 0 ? String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds) : String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
    }

    /**
     * Reads "hh:mm:ss" as seconds. Parsing stops at the first part that is missing or not a
     * number, and parts read before it are kept. So "1:30" gives 3600 + 30*60 = 5400, and "abc"
     * gives 0. A null string is split outside the try and throws.
     */
    public static int parseTimeToSeconds(final String time) {
        final String parts[] = time.split(":");
        int hours = 0, minutes = 0, seconds = 0;
        try {
            hours = Integer.parseInt(parts[0]);
            minutes = Integer.parseInt(parts[1]);
            seconds = Integer.parseInt(parts[2]);
        } catch (Exception ex) {
            // Invalid time
        }
        return hours * 3600 + minutes * 60 + seconds;

    }

    /**
     * Takes the server root (scheme, host, explicit port) and the username and password query
     * values from a stream URL. It then runs PlaybackStartTask on a new thread against that
     * server's player_api.php, with a progress dialog shown. Missing credentials or a malformed
     * URL show the accountinfo_Error toast instead.
     */
    public static void checkAccount(final Activity activity, final String url, final String positiveText, final androidx.media3.ui.DialogChoiceListener positiveListener, final String negativeText, final SharedPreferences sharedPreferences) {
        try {
            final URL sourceUrl = new URL(url);
            String server = sourceUrl.getProtocol() + "://" + sourceUrl.getHost();
            if (sourceUrl.getPort() != -1) server += ":" + sourceUrl.getPort();

            final UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
            final String username = sanitizer.getValue("username");
            final String password = sanitizer.getValue("password");
            if (username != null && password != null) {
                // Build account url
                final String accountUrl = server + "/player_api.php?username=" + username + "&password=" + password;
                final AlertDialog dialog = createProgressDialog(activity, activity.getString(R.string.accountinfo_Checking)).show();
                new Thread(new PlaybackStartTask(accountUrl, activity, sharedPreferences, dialog, positiveText, positiveListener, negativeText)).start();
            } else {
                Toast.makeText(activity, activity.getString(R.string.accountinfo_Error), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(activity, activity.getString(R.string.accountinfo_Error), Toast.LENGTH_SHORT).show();
        }
    }

    public static String getUserAgent(final Context context, final SharedPreferences sharedPreferences) {
        String userAgent = sharedPreferences.getBoolean("useCustomUserAgent", false) ? sharedPreferences.getString("defaultUserAgent", "") : "";
        // A stored user agent wins while its switch is on. Otherwise the phone or tablet default is
        // chosen from the isTablet resource.
        return userAgent.isEmpty() ? context.getResources().getBoolean(R.bool.isTablet) ? context.getString(R.string.settings_AndroidTabletUserAgent) : context.getString(R.string.settings_AndroidPhoneUserAgent) : userAgent;
    }

    public static String getLocalAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
                                // Check if the returned address is compatible to the connected device IP
                                try {
                                    InetAddress ia1 = InetAddress.getByName(CastCommunicationService.connectedDevice.getIpAddress());
                                    InetAddress ia2 = InetAddress.getByName(inetAddress.getHostAddress());

                                    byte[] b1 = ia1.getAddress();
                                    byte[] b2 = ia2.getAddress();

                                    // Compare first 3 address bytes
                                    if (b1[0] == b2[0] && b1[1] == b2[1] && b1[2] == b2[2]) return inetAddress.getHostAddress();
                                } catch (UnknownHostException ignore) {
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            return "error";
        }
        return "error";
    }

    /**
     * Returns the URI line following the highest-bandwidth variant entry of an HLS master
     * playlist, or "" if no variant carried a BANDWIDTH.
     */
    public static String parseHlsStreamUrl(final String[] contentEntries) {
        String streamUrl = "";
        int currentBandwidth = Integer.MIN_VALUE;
        boolean best = false;
        // BANDWIDTH may be quoted. The lazy digit group must be followed by a comma, and one is
        // appended to each tag below, so an attribute at the end of the tag still matches.
        final Pattern bandwidthPattern = Pattern.compile("BANDWIDTH=\"?(\\d*?)\"?,");
        for (String streamEntry : contentEntries) {
            streamEntry = streamEntry.trim();
            if (streamEntry.startsWith("#EXT-X-STREAM-INF:")) {
                streamEntry += ",";
                Matcher bandwidthMatcher = bandwidthPattern.matcher(streamEntry);
                if (bandwidthMatcher.find()) {
                    int bandwidth = Integer.parseInt(Objects.requireNonNull(bandwidthMatcher.group(1)));
                    // Only a strictly higher bandwidth sets best, so among equal bandwidths the
                    // first URI wins. Example: 800000, 1500000, 500000 keeps the URI after
                    // 1500000.
                    best = bandwidth > currentBandwidth;
                    if (best) currentBandwidth = bandwidth;
                }
            } else if (!streamEntry.startsWith("#")) {
                // The URI that follows the highest bandwidth seen is kept.
                if (best) streamUrl = streamEntry;
                // Clearing best after every URI ties it to the tag just before. A URI with no tag
                // before it is never taken.
                best = false;
            }
        }
        return streamUrl;
    }

    /**
     * OK goes to a DialogActionListener built on the activity; cancel goes to a
     * DialogCancelListener.
     */
    public static void showPermissionDialog(final Activity activity) {
        AppUtils.showDialog(activity, activity.getString(R.string.permissionsettings_Popup_Title), activity.getString(R.string.permissionsettings_Popup_Message), activity.getString(android.R.string.ok), new DialogActionListener(activity, 2), activity.getString(android.R.string.cancel), new DialogCancelListener());
    }

    @OptIn(markerClass = UnstableApi.class)
    public static void playMedia(final Context context, final ExoPlayer exoPlayer, String url, final String mimeType, final String httpHeader, final String userAgent, final String autoStart) {
        // Set useragent
        final String ua = userAgent == null || userAgent.isEmpty() ? Util.getUserAgent(context, context.getString(R.string.app_name)) : userAgent;

        final MediaItem mediaItem = new MediaItem.Builder().setUri(url).build();
        final BaseMediaSource mediaSource;

        if (url.startsWith("http")) {
            // HTTP request
            final DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
            dataSourceFactory.setUserAgent(ua);

            // Set up http headers
            final HashMap<String, String> header = new HashMap<>();
            // httpHeader is a JSON object mapping header names to values. Range becomes bytes=0-,
            // so the request starts at byte 0. A User-Agent entry is dropped, since the factory's
            // user agent is already set. JSON that fails to parse leaves the map empty.
            if (httpHeader != null && !httpHeader.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(httpHeader);
                    JSONArray names = jsonObject.names();
                    for (int i = 0; i < jsonObject.length(); i++) {
                        if (names != null) {
                            // Overwrite "Range" property
                            if (names.getString(i).equalsIgnoreCase("range")) header.put(names.getString(i), "bytes=0-");
                            else if (!names.getString(i).equalsIgnoreCase("user-agent")) header.put(names.getString(i), jsonObject.get(names.getString(i)).toString());
                        }
                    }
                } catch (JSONException ignored) {
                }
            }

            dataSourceFactory.setDefaultRequestProperties(header);

            // Add media source
            mediaSource = url.contains(".m3u8") || "application/vnd.apple.mpegurl".equals(mimeType) ? new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem) :
                    url.contains(".mpd") || "application/dash+xml".equals(mimeType) ? new DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem) :
                            new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        } else if (url.startsWith("rtsp")) {
            // RTSP stream
            mediaSource = new RtspMediaSource.Factory().createMediaSource(mediaItem);
        } else {
            // Open local file
            final DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context);
            mediaSource = url.contains(".m3u8") ? new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem) :
                    url.contains(".mpd") ? new DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem) :
                            new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        }

        // Set source
        exoPlayer.setMediaSource(mediaSource);
        exoPlayer.prepare();
        if (autoStart.equals("true")) exoPlayer.setPlayWhenReady(true);
    }

    /**
     * Returns a builder that is not yet shown and cannot be cancelled; callers call show() on it.
     * 16dp is turned into pixels by display density, for example 32 px at density 2.0. The spinner
     * gets R.id.progressBarId so that the text's RIGHT_OF rule can refer to it.
     */
    public static AlertDialog.Builder createProgressDialog(final Context context, final String message) {
        int dp16 = (int) (16 * context.getResources().getDisplayMetrics().density);

        final View progressBar = new ProgressBar(context);
        progressBar.setId(R.id.progressBarId);
        progressBar.setPadding(dp16, dp16, dp16, dp16);

        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // -1 is the value of RelativeLayout.TRUE, which switches the rule on.
        textViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        textViewParams.addRule(RelativeLayout.RIGHT_OF, R.id.progressBarId);

        final TextView textView = new TextView(context);
        textView.setLayoutParams(textViewParams);
        textView.setText(message);

        final RelativeLayout layout = new RelativeLayout(context);
        layout.addView(progressBar);
        layout.addView(textView);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(layout);
        return dialogBuilder;
    }

    public static void shareFile(final Activity activity, final String path) {
        try {
            File mediaFile = new File(path);
            if (mediaFile.exists()) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                final Uri videoURI;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    videoURI = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", mediaFile);
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    videoURI = Uri.fromFile(mediaFile);
                }

                sendIntent.putExtra(Intent.EXTRA_STREAM, videoURI);
                sendIntent.setType(path.toLowerCase(Locale.ENGLISH).matches("^.*(\\.mp3|\\.nsv|\\.wav|\\.aac|\\.flac|\\.ogg|\\.m4a)(\\?.*|$)") ? "audio/*" : "video/*");
                activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share_Title)));
            } else {
                Toast.makeText(activity, activity.getString(R.string.share_Error), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds the highlight straight onto the window's decor view, filling it. It cannot be dismissed
     * from outside. Tapping the target dismisses it and, when a handler is given, sends that
     * handler an empty Message.
     */
    public static void showMessageBar(final Activity activity, final int rootViewId, final String title, final String description, final Handler.Callback handler) {
        final TapTarget target = TapTarget.forView(activity.findViewById(rootViewId), title, description)
                .outerCircleColor(R.color.colorRed)
                .outerCircleAlpha(0.96f)
                .targetCircleColor(R.color.colorWhite)
                .titleTextSize(16)
                .descriptionTextSize(12)
                .titleTextColor(R.color.colorWhite)
                .descriptionTextColor(R.color.colorWhite)
                .textTypeface(Typeface.SANS_SERIF)
                .dimColor(R.color.colorBlack)
                .drawShadow(true)
                .cancelable(false)
                .tintTarget(true)
                .transparentTarget(false)
                .targetRadius(60);

        final TapTargetView.Listener listener = new TapTargetView.Listener() {
            @Override
            public void onTargetClick(final TapTargetView view) {
                view.dismiss(true);
                if (handler != null) handler.handleMessage(new Message());
            }
        };

        // Attach the highlight view on top of the activity content
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The content view is passed as the bounding parent for the highlight.
        final ViewGroup content = (ViewGroup) decorView.findViewById(android.R.id.content);
        decorView.addView(new TapTargetView(activity, decorView, content, target, listener), params);
    }

    /**
     * From API 26 the service is started as a foreground service, because plain startService from
     * the background is restricted there.
     */
    public static void startServiceCompat(final Context context, final Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            com.google.firebase.heartbeatinfo.NewerApis.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Reads the string as Unix seconds, scales it to milliseconds and formats it in the device
     * time zone. Anything that is not a whole number gives "-".
     */
    public static String formatTimestamp(final String timestamp) {
        String time = "-";
        try {
            Date date = new Date(Long.parseLong(timestamp) * 1000L);
            SimpleDateFormat timeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
            time = timeFormat.format(date);
        } catch (Exception ignored) {
        }
        return time;
    }

    /**
     * Percent-encodes each path segment, query key and query value, and the fragment, leaving
     * scheme, host and escapes already present as they are. Returns "" when there is no "://" and
     * the URL unchanged when there is no path.
     */
    public static String encodeUrl(final String url) {
        if (url == null || url.isEmpty()) return "";
        final int idx = url.indexOf("://");
        if (idx == -1) return "";

        final int pathIndex = url.indexOf("/", idx + 3);
        if (pathIndex == -1) return url;

        try {
            final String host = url.substring(0, pathIndex);
            final int queryStart = url.indexOf("?", pathIndex);
            final int fragmentStart = url.indexOf("#", pathIndex);
            final int pathEnd = queryStart != -1 ? queryStart : (fragmentStart != -1 ? fragmentStart : url.length());
            final String path = url.substring(pathIndex, pathEnd);

            // Parse url path
            String[] pathSegments = path.split("/", -1);
            for (int i = 0; i < pathSegments.length; i++) {
                // URLEncoder produces form encoding, so its "+" for a space becomes "%20" inside
                // paths.
                pathSegments[i] = URLEncoder.encode(pathSegments[i], "UTF-8").replace("+", "%20");
            }

            final String encodedPath = TextUtils.join("/", pathSegments);

            // Parse query string
            String encodedQuery = "";
            if (queryStart != -1) {
                final String query = url.substring(queryStart + 1, fragmentStart != -1 ? fragmentStart : url.length());
                // A pair without "=" gains one: "flag" becomes "flag=".
                final String[] queryParams = query.split("&");
                for (int i = 0; i < queryParams.length; i++) {
                    final String[] keyValue = queryParams[i].split("=", 2);
                    queryParams[i] = URLEncoder.encode(keyValue[0], "UTF-8") + "=" + (keyValue.length > 1 ? URLEncoder.encode(keyValue[1], "UTF-8") : "");
                }
                encodedQuery = "?" + TextUtils.join("&", queryParams);
            }

            // Parse fragment
            final String fragment = fragmentStart != -1 ? "#" + URLEncoder.encode(url.substring(fragmentStart + 1), "UTF-8") : "";
            // Escapes already in the URL ("%20" encoded again as "%2520") are kept as they were.
            return host + (encodedPath + encodedQuery + fragment).replaceAll("%25([0-9A-Fa-f]{2})", "%$1");
        } catch (Exception ex) {
            return "";
        }
    }
}
