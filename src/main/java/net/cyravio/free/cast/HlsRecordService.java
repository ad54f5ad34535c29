/*
 * Records an HLS stream into app storage as a foreground service. onStartCommand sets up the
 * notification, wake lock, record folder and info file, then starts a thread where recordMedia
 * repeatedly calls downloadMedia. downloadMedia rereads the playlist through parseSegments and
 * passes each new segment to downloadSegment, which fetches it, AES-128-decrypts it when keyed,
 * saves it as a numbered .ts file and appends it to a local playlist through appendPlaylistEntry.
 * A Timer runs ProgressTask each second to read the shared progress array. StopReceiver and the
 * failure paths call stopService, and onDestroy then sets stopped so the loops end, and finishes
 * the playlist.
 */
package net.cyravio.free.cast;

import util.CipherUtil;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cyravio.free.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hls.PlaylistSegment;

import app.proxy.AppUtils;
import app.proxy.FileUtils;
import app.proxy.HttpUtils;
import app.proxy.MediaUtils;

public class HlsRecordService extends Service {

    /**
     * Rebuilt by ProgressTask on each tick and reposted under foreground id 4, so it holds
     * whatever was posted last.
     */
    public Notification notification;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Static so ProgressTask can read it through the class; it is overwritten from the intent's
     * mediaName on every start command.
     */
    public static String recordName = "";                    // Kayıt adı
    public static String appName = "";                       // Uygulama adı
    /**
     * Static; receives code 100 with the local playlist path after each appended entry, and code 0
     * from onDestroy.
     */
    public static ResultReceiver resultReceiver;             // Kayıt durumunu geri bildirir
    /**
     * Registered at the end of onStartCommand for the notification's Stop action and unregistered
     * in onDestroy.
     */
    public final StopReceiver receiver = new StopReceiver(); // Servisi durdurmak için
    public final int[] progress = new int[2];                // İlerleme durumu, (pos, size) indirme ilerlemesi gösterimi için
    /**
     * URLs from every playlist read of this recording, used to skip segments that a live playlist
     * lists again on a later read.
     */
    public final ArrayList<String> seenSegmentUrls = new ArrayList<>();
    /**
     * Each index here sits at the same position as its entry in the segments field, because
     * downloadSegment appends to both lists together.
     */
    public final ArrayList<Integer> downloadedIndices = new ArrayList<>();// Kaydedilen segment indexlerini içerir
    public final ArrayList<Integer> failedIndices = new ArrayList<>();  // Başarısız segmentleri gözardı etmek için
    /**
     * Holds saved segments under their local file names; parseSegments and downloadMedia use a
     * local list of the same name that shadows this field.
     */
    public final ArrayList<PlaylistSegment> segments = new ArrayList<>();  // Playlist segmentlerini içerir
    /**
     * Local files are numbered from 10000. nextIndex is the first index not yet written to the
     * playlist, maxIndex is one past the last index handed out, and failCount counts consecutive
     * failures only.
     */
    public int failCount = 0, nextIndex = 10000, maxIndex = 10000;
    /**
     * Set only in onDestroy; the recording loop, the segment loop and the read loop check it to
     * stop early.
     */
    public boolean stopped = false;
    public boolean thumbCreated = false;
    /**
     * headers is a JSON object of request header names and values. versionTag and durationTag come
     * from the latest playlist read and go into the local playlist header. lastKeyTag is the key
     * tag whose key and IV are cached.
     */
    public String mediaUrl, headers, userAgent, versionTag = null, sequenceTag = null, durationTag = null, lastKeyTag;
    /**
     * recordDir/playlist.m3u8, created by the first appendPlaylistEntry call.
     */
    public File playlistFile;
    public Timer timer = new Timer();
    /**
     * Set when a read sees #EXT-X-ENDLIST; recordMedia then stops rereading the playlist.
     */
    public boolean playlistEnded = false;
    public String recordDir = "";
    public SharedPreferences prefs = null;
    /**
     * Key and IV cached for lastKeyTag, so segments under the same tag reuse them without fetching
     * the key again.
     */
    public byte[] iv, aesKey;
    /**
     * Acquired in onStartCommand and released in onDestroy.
     */
    public PowerManager.WakeLock wakeLock = null;

    /* Medya URL'sindeki playlist'i okur ve segment listesini döndürür,
    #EXT-X-STREAM-INF bulunursa seçilen akışın playlist'ine geçer */
    public final List<PlaylistSegment> parseSegments() {

        // Local list returned to downloadMedia; it contains every segment in this read, including
        // ones already recorded.
        List<PlaylistSegment> segments = new ArrayList<>();
        String buffer = "", regex, mediaSequenceNo = "";
        int segmentSequenceNo;
        Pattern pattern;
        Matcher matcher;

        // Only http and https URLs are fetched. For any other URL the buffer stays empty, split
        // yields one empty line, and no segment is returned.
        if (mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://")) {
            HttpURLConnection connection = HttpUtils.openGetConnection(mediaUrl, headers, userAgent);
            if (connection != null) {
                try {
                    // mediaUrl is rebuilt from the connection's final URL, so relative URIs
                    // resolve against the address reached after any redirect; any fragment or user
                    // info is dropped.
                    URL url = connection.getURL();
                    mediaUrl = url.getProtocol() + "://" + url.getHost();
                    if (url.getPort() != -1) mediaUrl += ":" + url.getPort();
                    mediaUrl += url.getPath();
                    if (url.getQuery() != null) mediaUrl += "?" + url.getQuery();
                    InputStream inputStream = connection.getInputStream();
                    String contentType = connection.getContentType();
                    buffer = HttpUtils.readText(inputStream, contentType);
                    inputStream.close();
                    connection.disconnect();
                } catch (Exception e) {
                }
            }
            // A playlist that cannot be fetched or read ends the recording, as a segment's error
            // status does.
            if (buffer.isEmpty()) stopService(new Intent(this, HlsRecordService.class));
        }

        // The first segment takes the media sequence number, and each later one adds 1. For
        // example, "#EXT-X-MEDIA-SEQUENCE: 1200" numbers the segments 1200, 1201 and so on.
        // Without the tag, numbering starts at 0.
        regex = "#EXT-X-MEDIA-SEQUENCE:\\s*(\\d+)";
        pattern = Pattern.compile(regex);
        matcher = pattern.matcher(buffer);

        if (matcher.find()) {
            mediaSequenceNo = matcher.group(1);
            segmentSequenceNo = mediaSequenceNo != null ? Integer.parseInt(mediaSequenceNo) : 0;
        } else segmentSequenceNo = 0;

        // Each tag holds until a URI line uses it. keyTag applies to every later segment until
        // another #EXT-X-KEY replaces it.
        String keyTag = null, extInfTag = null, streamInfTag = null, segmentUri = "";    // EXTM3U etiketlerini içerir

        String[] lines = buffer.split("\n");

        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#EXT-X-VERSION:"))
                versionTag = line;
            else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:"))
                sequenceTag = "#EXT-X-MEDIA-SEQUENCE:10000";
            else if (line.startsWith("#EXT-X-TARGETDURATION:"))
                durationTag = line;
            else if (line.startsWith("#EXT-X-KEY:"))
                keyTag = line;
            else if (line.startsWith("#EXT-X-STREAM-INF:"))
                streamInfTag = line;
            else if (line.startsWith("#EXTINF:"))
                extInfTag = line;
            else if (!line.startsWith("#")) {
                // URI satırı, hem mediaUrl hem segmentUrl olabilir
                segmentUri = line;
                // A URI that follows STREAM-INF means this is a master playlist. The URL picked by
                // MediaUtils.parseHlsStreamUrl, or this URI if the result is empty, is resolved
                // against mediaUrl. It becomes the new mediaUrl, and the recursive call's list is
                // returned instead. If resolving gives "error", the line is ignored.
                if (streamInfTag != null) {        // mediaUrl ise
                    String result = MediaUtils.parseHlsStreamUrl(lines);
                    segmentUri = (!result.isEmpty() ? result : segmentUri);
                    // mediaUrl'yi güncelle
                    result = MediaUtils.resolveUrl(mediaUrl, segmentUri);
                    if (!result.equals("error")) {
                        mediaUrl = result;
                        return parseSegments();
                    }
                } else if (extInfTag != null && !extInfTag.isEmpty()) {        // segmentUrl ise
                    // segmentUrl'yi güncelle
                    String result = MediaUtils.resolveUrl(mediaUrl, segmentUri);
                    if (!result.equals("error")) {
                        segments.add(new PlaylistSegment(keyTag, extInfTag, result, segmentSequenceNo));
                        // Clearing extInfTag means that a URI with no fresh #EXTINF before it is
                        // not added as a segment.
                        extInfTag = "";
                        segmentSequenceNo++;
                    }
                }
            } else if (line.startsWith("#EXT-X-ENDLIST")) playlistEnded = true;
        }

        return segments;
    }

    /* Bir mesaj yayınlar */
    public final void broadcastStatus(String mediaName, String mediaDescription, String status) {
        // The status values sent from these files are "starting", "downloading" and "stopped".
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPackageName() + ".receiver.downloadStatus");
        broadcastIntent.putExtra("mediaName", mediaName);
        broadcastIntent.putExtra("mediaDescription", mediaDescription);
        broadcastIntent.putExtra("status", status);
        sendBroadcast(broadcastIntent);
    }

    /* Kullanıcının seçtiği medyayı kaydetmek için başlatılan servis */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The "DB" preferences hold the current record's id and paths while recording; onDestroy
        // clears them.
        prefs = getSharedPreferences("DB", MODE_PRIVATE);
        // Epoch seconds, used below as the name of this record's folder.
        long currentTime = System.currentTimeMillis() / 1000;

        /* intent'ten istekleri al */
        String mediaId = intent.getStringExtra("mediaId");
        recordName = intent.getStringExtra("mediaName");
        mediaUrl = intent.getStringExtra("mediaUrl");
        headers = intent.getStringExtra("headers");
        userAgent = intent.getStringExtra("userAgent");
        resultReceiver = intent.getParcelableExtra("resultReceiver");

        /* toast mesajı göster */
        appName = getString(R.string.app_name);
        Toast.makeText(HlsRecordService.this, getString(R.string.recordservice_RecordStarting), Toast.LENGTH_LONG).show();
        broadcastStatus(recordName, getString(R.string.app_name), "starting");

        /* Servisi durdurmak için bildirim mesajı */

        Intent stopServiceIntent;
        PendingIntent stopServicePendingIntent;

        String channelId = "hlsRecordService";
        // The same action is registered for the receiver at the end of this method, so tapping
        // Stop reaches StopReceiver.
        stopServiceIntent = new Intent(getPackageName() + ".receiver." + channelId);

        // Android 12 and later require PendingIntents to state their mutability; FLAG_IMMUTABLE
        // does that here.
        stopServicePendingIntent = PendingIntent.getBroadcast(this, 0, stopServiceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setTicker(getString(R.string.recordservice_Ticker))
                .setContentTitle(recordName)
                .setContentText(getString(R.string.recordservice_ContentText))
                .setSmallIcon(R.drawable.baseline_get_app_24)
                .setAutoCancel(true)
                .addAction(R.drawable.baseline_get_app_24, getString(R.string.recordservice_Stop), stopServicePendingIntent)
                .setGroupSummary(true)
                .setWhen(System.currentTimeMillis());

        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Notification channels exist only from Android 8 (O), so the channel is created only on
        // those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(com.google.firebase.heartbeatinfo.NewerApis.hlsRecordChannel());
            }
        }

        notification = notificationBuilder.build();
        // FLAG_NO_CLEAR keeps the user from swiping the notification away; ProgressTask sets the
        // same flag on each rebuild.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // ProgressTask posts under the same id 4, so its updates replace this notification instead
        // of adding new ones.
        startForeground(4, notification);

        /* CPU'u açık tutmak için kilidi etkinleştir */
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // The reference-counted lock is acquired once here and released once in onDestroy, or
            // here when a repeated start command replaces it.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myApp:hlsRecordServiceWakeLock");
            wakeLock.setReferenceCounted(true);
            // 24 × 60 × 60 × 1000 = 86,400,000 ms, so the system drops the lock after a day even
            // if onDestroy never runs.
            wakeLock.acquire(24 * 60 * 60 * 1000);
        }

        // Each FileUtils call here returns "error" on failure, and any failure stops the service
        // before recording starts.
        String dir = FileUtils.getAppDir(this);
        if (!dir.equals("error")) {

            String recordsDir = FileUtils.createSubDir(dir, "Records");
            if (!recordsDir.equals("error")) {

                // The record folder is appDir/Records/<epoch seconds>.
                recordDir = FileUtils.createSubDir(recordsDir, String.valueOf(currentTime));
                if (!recordDir.equals("error")) {

                    playlistFile = new File(recordDir + "/playlist.m3u8");

                    /* Medya hakkında bilgi */
                    JSONObject rootObject = new JSONObject();
                    try {
                        String recordDate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(new Date());
                        rootObject.put("recordId", mediaId);
                        rootObject.put("recordName", recordName);
                        rootObject.put("recordDescription", getString(R.string.app_name));
                        rootObject.put("recordDate", recordDate);
                        // The dir prefix is removed, so playlistUrl and recordMediaPath are
                        // relative to the app folder; recordMediaUrl keeps the absolute path.
                        rootObject.put("playlistUrl", playlistFile.getAbsolutePath().replace(dir, ""));
                        FileUtils.writeFile(recordDir + "/" + "info.txt", rootObject.toString());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("recordMediaId", mediaId);
                        editor.putString("recordMediaPath", recordDir.replace(dir, ""));
                        editor.putString("recordMediaUrl", playlistFile.getAbsolutePath());
                        editor.apply();
                    } catch (JSONException ignored) {
                    }

                    // Medyayı indirmeye başla
                    new Thread(this::recordMedia).start();
                    // ProgressTask first runs after 1 s and then every second, on the Timer's own
                    // thread.
                    timer.schedule(new ProgressTask(this), 1000, 1000);

                } else stopService(new Intent(HlsRecordService.this, HlsRecordService.class));
            } else stopService(new Intent(HlsRecordService.this, HlsRecordService.class));
        } else stopService(new Intent(HlsRecordService.this, HlsRecordService.class));

        /* Servisi durdurmak için bildirim mesajına intent bağla */
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getPackageName() + ".receiver." + channelId);

        // On Android 13 (TIRAMISU) and later the receiver is registered through
        // NewerApis.registerReceiver; earlier versions use plain registerReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            com.google.firebase.heartbeatinfo.NewerApis.registerReceiver(HlsRecordService.this, receiver, intentFilter);
        else registerReceiver(receiver, intentFilter);

        // START_NOT_STICKY means a killed service is not restarted, so an interrupted recording is
        // not resumed.
        return START_NOT_STICKY;
    }

    // The playlist is read again, about once per target duration, until it ends or the recording
    // stops.
    private void recordMedia() {
        // stopped becomes true in onDestroy; the loop exits after the current downloadMedia call
        // returns.
        while (!stopped) {
            downloadMedia();
            if (playlistEnded) break;
            long wait = 5000;
            try {
                // For example, "#EXT-X-TARGETDURATION:6" waits 6000 ms. A missing tag (null
                // durationTag) or a non-integer value keeps the 5000 ms default.
                wait = Long.parseLong(durationTag.substring("#EXT-X-TARGETDURATION:".length()).trim()) * 1000;
            } catch (Exception ignored) {
            }
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // An interrupt ends the recording thread but leaves the service running.
                break;
            }
        }
        // A playlist that has ended is fully recorded, so the service ends and closes it.
        if (playlistEnded && !stopped) stopService(new Intent(this, HlsRecordService.class));
    }

    private void downloadMedia() {
        List<PlaylistSegment> segments = parseSegments();
        // Segments seen in an earlier read are skipped by URL.
        for (PlaylistSegment segment : new ArrayList<>(segments)) {
            if (seenSegmentUrls.contains(segment.url)) segments.remove(segment);
            else seenSegmentUrls.add(segment.url);
        }
        if (!segments.isEmpty()) {
            // For example, if the first read finds 5 new segments, they get indices 10000–10004,
            // maxIndex becomes 10005 and progress[1] becomes 5. If a later read adds 2 more, they
            // get 10005 and 10006 and progress[1] becomes 7.
            int firstIndex = maxIndex;
            maxIndex = firstIndex + segments.size();
            progress[1] = maxIndex - 10000;
            int n = 0;
            for (PlaylistSegment segment : segments) {
                // A stopped recording fetches no further segment.
                if (stopped) break;
                // Segmenti kaydet
                String fileName = (firstIndex + n) + ".ts";
                downloadSegment(firstIndex + n, segment, fileName);
                // Only saved segments are counted, so failed indices keep ProgressTask's
                // percentage below 100.
                progress[0] = downloadedIndices.size();
                n++;
            }
        }
    }

    /* Bir segmenti indirir, şifreliyse çözer ve sıradaki segmentleri playlist'e ekler */
    public final void downloadSegment(int n, PlaylistSegment segment, String fileName) {

        HttpURLConnection connection = null;
        // These locals shadow the cached fields; they are filled either from a freshly parsed key
        // tag or from the cache.
        byte[] aesKey = null, iv = null;

        try {
            String keyTag = segment.keyTag;
            String extInfTag = segment.extinf;
            String segmentUrl = segment.url;
            Integer sequenceNo = segment.sequence;
            // Key tags are compared as whole strings. Repeated identical tags reuse the cached key
            // and IV instead of fetching the key again; without an IV attribute each segment's IV
            // is its own sequence number.
            if (keyTag != null && (lastKeyTag == null || !lastKeyTag.equals(keyTag))) {
                // Şifre çözme etiketini ayrıştır
                String regex = "METHOD=\"?([^,\"]*)\"?";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(keyTag);
                String method = matcher.find() ? matcher.group(1) : null;
                if (method != null && method.startsWith("AES-128")) {     // AES-128 algoritması
                    regex = "URI=\"?([^\"]*)\"?";                     // URL içeriyor
                    pattern = Pattern.compile(regex);
                    matcher = pattern.matcher(keyTag);
                    if (matcher.find()) {
                        // Anahtar alınamazsa aesKey boş kalır
                        try {
                            // The key URI is resolved against the segment's URL, not the
                            // playlist's URL.
                            String keyUrl = MediaUtils.resolveUrl(segmentUrl, matcher.group(1));
                            if (!keyUrl.equals("error")) {
                                HttpURLConnection keyConnection = (HttpURLConnection) new URL(keyUrl).openConnection();
                                keyConnection.setInstanceFollowRedirects(true);
                                keyConnection.setConnectTimeout(15000);
                                keyConnection.setReadTimeout(15000);
                                if (userAgent != null && !userAgent.isEmpty())
                                    keyConnection.setRequestProperty("User-Agent", userAgent);
                                // Cookie başlığı yalnızca segmentle aynı sunucuya gönderilir
                                boolean sameHost = new URL(segmentUrl).getHost().equals(new URL(keyUrl).getHost());
                                if (headers != null && !headers.isEmpty()) {
                                    JSONObject jsonObject;
                                    try {
                                        jsonObject = new JSONObject(headers);
                                        JSONArray names = jsonObject.names();
                                        for (int i = 0; i < jsonObject.length(); i++) {
                                            if (names != null) {
                                                // Any Range header is replaced with "bytes=0-" so
                                                // the whole key is requested. User-Agent is skipped
                                                // because it was set above, and Cookie is skipped
                                                // when the key host differs from the segment host.
                                                if (names.getString(i).equalsIgnoreCase("range")) {
                                                    keyConnection.setRequestProperty(names.getString(i), "bytes=0-");
                                                } else if ((sameHost || !names.getString(i).equalsIgnoreCase("Cookie")) && !names.getString(i).equalsIgnoreCase("user-agent")) {
                                                    keyConnection.setRequestProperty(names.getString(i), jsonObject.get(names.getString(i)).toString());
                                                }
                                            }
                                        }
                                    } catch (JSONException ignored) {
                                    }
                                }
                                InputStream keyInputStream = keyConnection.getInputStream();
                                byte[] buffer = new byte[4096];
                                ByteArrayOutputStream keyOutputStream = new ByteArrayOutputStream();
                                int bytesRead;
                                while ((bytesRead = keyInputStream.read(buffer)) != -1)
                                    keyOutputStream.write(buffer, 0, bytesRead);
                                // The key is used exactly as downloaded. If the fetch fails,
                                // aesKey stays null and this segment fails below.
                                aesKey = keyOutputStream.toByteArray();
                                keyInputStream.close();
                                keyConnection.disconnect();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // Without a key the segment counts as failed, and the next one fetches the
                    // key again.
                    if (aesKey == null) throw new IOException("No AES-128 key from " + keyTag);
                    // Birlikte sağlanan initialization vector (iv)
                    regex = "IV=\"?([^,\"]*)\"?";
                    pattern = Pattern.compile(regex);
                    matcher = pattern.matcher(keyTag);
                    String ivHex = matcher.find() ? matcher.group(1) : null;
                    // AES128 şifreleme için initialization vector
                    if (ivHex != null)
                        iv = CipherUtil.hexToBytes(ivHex.replaceAll("^0x", ""));
                    else if (sequenceNo == null) {
                        // With no sequence number, the IV is 16 zero bytes.
                        iv = new byte[16];
                    } else {
                        // The sequence number is left-padded to 32 hex digits. For example,
                        // sequence 26 gives "1a" padded with 30 zeros, which makes 16 bytes that
                        // are zero except for a last byte of 0x1a.
                        ivHex = Integer.toHexString(sequenceNo);
                        StringBuilder ivsb = new StringBuilder(32);
                        for (int i = ivHex.length(); i < 32; i++) ivsb.append("0");
                        ivHex = ivsb.append(ivHex).toString();
                        iv = CipherUtil.hexToBytes(ivHex);
                    }
                } else {
                    // Desteklenmeyen yöntem: segment şifre çözülmeden kaydedilir
                    keyTag = null;
                }
                // After an unsupported method lastKeyTag is null, so the same tag is parsed again
                // for the next segment.
                lastKeyTag = keyTag;
                // The cached IV stays the one derived from the tag; the CBC chaining below changes
                // only the local iv.
                this.iv = iv;
                this.aesKey = aesKey;
            } else {
                // For a cached tag without IV=, %032x yields the same sequence-derived IV as the
                // padding loop above; with IV=, the cached IV is reused.
                iv = keyTag != null && !keyTag.contains("IV=") && sequenceNo != null ? CipherUtil.hexToBytes(String.format("%032x", sequenceNo)) : this.iv;
                aesKey = this.aesKey;
            }
            connection = (HttpURLConnection) new URL(segmentUrl).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (userAgent != null && !userAgent.isEmpty())
                connection.setRequestProperty("User-Agent", userAgent);
            // Same header rules as for the key request, except that Cookie is sent regardless of
            // host.
            if (headers != null && !headers.isEmpty()) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(headers);
                    JSONArray names = jsonObject.names();
                    for (int i = 0; i < jsonObject.length(); i++) {
                        if (names != null) {
                            if (names.getString(i).equalsIgnoreCase("range")) {
                                connection.setRequestProperty(names.getString(i), "bytes=0-");
                            } else if (!names.getString(i).equalsIgnoreCase("user-agent")) {
                                connection.setRequestProperty(names.getString(i), jsonObject.get(names.getString(i)).toString());
                            }
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
            int responseCode = connection.getResponseCode();
            // Only 200 and 206 are accepted. Any other status ends the whole recording instead of
            // counting as one failed segment.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                // Content-Length lets the decrypt loop recognise the last chunk. With -1, no chunk
                // matches it, so every chunk is decrypted without padding removal.
                String contentLengthHeader = connection.getHeaderField("Content-Length");
                long contentLength;
                if (contentLengthHeader != null) {
                    try {
                        contentLength = Long.parseLong(contentLengthHeader);
                    } catch (Exception ignored) {
                        contentLength = -1;
                    }
                } else contentLength = -1;
                InputStream inputStream = connection.getInputStream();
                FileOutputStream outputStream = new FileOutputStream(recordDir + "/" + fileName);
                byte[] buffer = new byte[4096];
                int bytesRead;
                long bytesReadTotal = 0;
                // Carries the 0–15 bytes past the last whole 16-byte block into the next chunk,
                // because CBC decrypts whole blocks only.
                byte[] extra = new byte[0];
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // A stop mid-read leaves a partial file. It is still recorded as downloaded
                    // below but never appended, because the playlist loop checks stopped.
                    if (stopped) break;
                    if (keyTag != null) {
                        bytesReadTotal += bytesRead;
                        byte[] combined = new byte[extra.length + bytesRead];
                        System.arraycopy(extra, 0, combined, 0, extra.length);
                        System.arraycopy(buffer, 0, combined, extra.length, bytesRead);
                        // For example, 8 carried bytes plus 4096 read make 4104: 256 blocks (4096
                        // bytes) are decrypted and 8 bytes are carried again.
                        int times = combined.length / 16;
                        int remains = combined.length % 16;
                        byte[] finalBlock = Arrays.copyOfRange(combined, 0, times * 16);
                        if (remains > 0) {
                            extra = Arrays.copyOfRange(combined, times * 16, times * 16 + remains);
                        } else extra = new byte[0];
                        // Fewer than 16 bytes so far: nothing is decrypted yet.
                        if (finalBlock.length < 16) continue;
                        // PKCS5 padding is removed only when the bytes read reach Content-Length,
                        // which is the final chunk; earlier chunks use no padding so all their
                        // bytes are kept.
                        byte[] decryptedData = CipherUtil.decrypt(aesKey, iv, finalBlock, contentLength == bytesReadTotal ? "AES/CBC/PKCS5PADDING" : "AES/CBC/NOPADDING");
                        // A null result ends reading, and the file keeps what was already written.
                        if (decryptedData != null) {
                            if (iv != null)
                                iv = Arrays.copyOfRange(finalBlock, finalBlock.length - 16, finalBlock.length);
                            outputStream.write(decryptedData, 0, decryptedData.length);
                            outputStream.flush();
                        } else break;
                    } else {
                        outputStream.write(buffer, 0, bytesRead);
                        outputStream.flush();
                    }
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                // Thumbnail oluştur
                if (!thumbCreated) {
                    // The thumbnail comes from the first segment saved by this service, and only
                    // once.
                    File thumbnailFile = new File(recordDir + "/thumb.jpg");
                    if (!thumbnailFile.exists())
                        AppUtils.createThumbnail(recordDir + "/" + fileName, thumbnailFile.getAbsolutePath());
                    thumbCreated = true;
                }
                // n segmentini kaydet
                downloadedIndices.add(n);
                // The local file name is stored as the URL, so playlist entries point to files
                // next to the playlist.
                segments.add(new PlaylistSegment(keyTag, extInfTag, fileName, sequenceNo));
                // nextIndex'ten başlayarak sırası gelen kayıtlı segmentleri playlist'e ekle
                for (int i = nextIndex; i < maxIndex; i++)
                    if (downloadedIndices.contains(i)) {
                        // For example, with nextIndex 10000, where 10000 failed, 10001 is saved
                        // and 10002 is pending: 10000 is skipped, 10001 is appended, nextIndex
                        // becomes 10002 and the loop breaks.
                        int idx = downloadedIndices.indexOf(i);
                        if (!stopped) {
                            appendPlaylistEntry(segments.get(idx).extinf, segments.get(idx).url);
                            // Durum mesajını resultReceiver'a gönder
                            if (resultReceiver != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("playlistFile", playlistFile.getAbsolutePath());
                                resultReceiver.send(100, bundle);
                            }
                        }
                        nextIndex = i + 1;
                    } else if (failedIndices.contains(i)) nextIndex = i + 1;
                    else break;
                // Resetting here means only consecutive failures count toward the limit of 10.
                failCount = 0;
            } else {
                connection.disconnect();
                // A status other than 200 or 206 stops the service immediately.
                stopService(new Intent(this, HlsRecordService.class));
                return;
            }
        } catch (Exception ignored) {
            // Any exception (connection, key or file) marks this index as failed so the playlist
            // loop can skip past it; 10 failures in a row stop the service.
            failCount++;
            failedIndices.add(n);
            if (failCount >= 10)
                stopService(new Intent(this, HlsRecordService.class));
        }

        if (connection != null) connection.disconnect();
    }

    /* Bir playlist'e dosya kaydeder */
    public final void appendPlaylistEntry(String extInf, String segmentUrl) {
        try {
            FileOutputStream outputStream;
            OutputStreamWriter outputStreamWriter;
            // The first call writes the header and then the entry; later calls only append an
            // entry.
            if (playlistFile.exists()) {
                outputStream = new FileOutputStream(playlistFile, true);
                outputStreamWriter = new OutputStreamWriter(outputStream);
                outputStreamWriter.append(extInf);
                outputStreamWriter.append("\n");
                outputStreamWriter.append(segmentUrl);
                outputStreamWriter.append("\n");
                outputStreamWriter.flush();
                outputStreamWriter.close();
            } else {
                // If createNewFile returns false, this entry is dropped without being written.
                if (playlistFile.createNewFile()) {
                    outputStream = new FileOutputStream(playlistFile, false);
                    outputStreamWriter = new OutputStreamWriter(outputStream);
                    outputStreamWriter.append("#EXTM3U").append("\n");
                    if (versionTag != null && !versionTag.isEmpty())
                        outputStreamWriter.append(versionTag).append("\n");
                    outputStreamWriter.append("#EXT-X-ALLOW-CACHE:NO").append("\n");
                    // The header uses the latest versionTag and durationTag from parseSegments and
                    // the fixed sequence tag of 10000.
                    if (sequenceTag != null && !sequenceTag.isEmpty())
                        outputStreamWriter.append(sequenceTag).append("\n");
                    if (durationTag != null && !durationTag.isEmpty())
                        outputStreamWriter.append(durationTag).append("\n");
                    outputStreamWriter.append("#EXT-X-DISCONTINUITY").append("\n");
                    outputStreamWriter.append(extInf);
                    outputStreamWriter.append("\n");
                    outputStreamWriter.append(segmentUrl);
                    outputStreamWriter.append("\n");
                    outputStreamWriter.flush();
                    outputStreamWriter.close();
                } else return;
            }
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            // A failed write stops the recording.
            stopService(new Intent(HlsRecordService.this, HlsRecordService.class));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only; binding returns no interface.
        return null;
    }

    @Override
    public void onDestroy() {
        // stopped is set next so the recording thread and the segment read loop end at their next
        // check.
        super.onDestroy();

        // İndirmeyi durdur
        stopped = true;

        // Cancelling the timer stops ProgressTask from reposting the notification after
        // stopForeground removes it.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        /* HlsRecordService durum mesajını gönder */
        broadcastStatus(recordName, getString(R.string.app_name), "stopped");

        /* Playlist dosyasına eklemeleri durdur */
        if (playlistFile != null && playlistFile.exists()) {
            // Reached only if at least one entry was written, since the playlist file is created
            // by the first append.
            FileUtils.finalizePlaylist(playlistFile.getAbsolutePath());
            Toast.makeText(this, getString(R.string.recordservice_RecordComplete), Toast.LENGTH_SHORT).show();
        }

        /* shareprefs deposunu sıfırla */
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("recordMediaId", "");
            editor.putString("recordMediaPath", "");
            editor.putString("recordMediaUrl", "");
            editor.apply();
        }

        /* stopservicereceiver'ı serbest bırak */
        try {
            // unregisterReceiver throws if the receiver is not registered, which the catch
            // absorbs.
            unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }

        /* resultReceiver'a bitiş mesajı gönder */
        if (resultReceiver != null) resultReceiver.send(0, null);

        /* wakelock'u serbest bırak */
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        /* arkaplandaki hlsRecordService'i durdur */
        stopForeground(true);
    }
}
