/*
 * Records an HLS stream to local storage from a foreground Android service. onStartCommand reads
 * the stream URL, headers and user agent from the intent, shows a persistent notification, takes a
 * partial wake lock, creates a timestamped record directory with an info.txt, and starts a
 * RecordTask thread that is given this service. parsePlaylist fetches the remote playlist and
 * turns it into segments and header tags. downloadSegment fetches one segment, decrypting AES-128
 * when a key tag applies, and appendToPlaylist writes finished segments into a local playlist in
 * sequence order, using nextSequence, endSequence and the downloaded and failed lists they share.
 * onDestroy, reached through stopService or the stop broadcast, sets stopRequested, ends the local
 * playlist and releases the notification, wake lock and receiver.
 */
package net.cyravio.free.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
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

import common.media.base.core.tools.utils.AppUtils;

import app.shared.core.model.PlaylistSegment;
import app.shared.core.util.HttpHelper;
import app.shared.core.util.MediaPlaybackStarter;
import app.shared.core.task.RecordTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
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

public class HLSRecordService extends Service {

    /**
     * Stops this service when the notification's stop broadcast arrives. It is registered at the
     * end of each handled start command and unregistered in onDestroy.
     */
    public BroadcastReceiver stopReceiver;
    public NotificationCompat.Builder notificationBuilder;
    public Notification notification;
    public PowerManager.WakeLock wakeLock;

    /**
     * Static, so it holds the title of the most recently started recording, which is used in the
     * status broadcasts and the notification title.
     */
    public static String mediaName = "";

    public String mediaUrl;
    public String headers;
    public String userAgent;
    public File playlistFile;
    /**
     * Counts consecutive failed segment downloads. A successful download resets it to zero, and
     * reaching 10 stops the service.
     */
    public int failureCount;
    /**
     * Ensures a thumbnail is attempted only once, after the first segment that finishes
     * downloading.
     */
    public boolean thumbnailSaved;
    /**
     * Set only in onDestroy. The download loop checks it after every read, and the playlist writer
     * checks it before each append, so a stop ends work quickly.
     */
    public boolean stopRequested;

    public final int[] counters;

    /**
     * Sequence numbers whose download threw. The playlist writer steps past these instead of
     * waiting for them.
     */
    public final List<Integer> failedSequences;
    /**
     * Kept in step with segments: both are appended together after each download, so index i of
     * one matches index i of the other.
     */
    public final List<Integer> downloadedSequences;

    public final List<String> pendingUrls;
    public final List<PlaylistSegment> segments;
    /**
     * The next sequence number the local playlist waits for. It starts at 10000 to match the
     * rewritten #EXT-X-MEDIA-SEQUENCE:10000 header. endSequence is the exclusive bound of the
     * range that downloadSegment scans.
     */
    public int nextSequence=0;
    public int endSequence=0;

    public boolean endListReached;

    /**
     * Header tags copied from the remote playlist by parsePlaylist and written once, when
     * appendToPlaylist creates the local file.
     */
    public String playlistVersionTag;
    public String mediaSequenceTag;
    public String targetDurationTag;
    /**
     * Cache for the last key tag that loaded a key, with its key and IV, so repeated tags skip the
     * key request.
     */
    public byte[] ivBytes;
    public byte[] keyBytes;
    public String lastKeyTag;

    /**
     * Absolute path of this recording's directory. Segments, the thumbnail, info.txt and
     * playlist.m3u8 are all written here.
     */
    public String recordDir="";

    public SharedPreferences prefs=null;

    /**
     * Static receiver from the starting intent. It is sent code 100 with the playlist path after
     * each playlist append, and code 0 when the service is destroyed.
     */
    public static ResultReceiver recordReceiver=null;

    public static String appName = "";

    public HLSRecordService() {
        this.stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent e) {
                context.stopService(new Intent(context, HLSRecordService.class));
            }
        };

        this.counters = new int[2];
        this.failureCount = 0;
        this.stopRequested = false;
        this.thumbnailSaved=false;
        this.nextSequence = 10000;
        this.endSequence = 10000;
        this.pendingUrls = new ArrayList<>();
        this.downloadedSequences = new ArrayList<>();
        this.failedSequences = new ArrayList<>();
        this.segments=new ArrayList<>();

        this.playlistVersionTag=null;
        this.mediaSequenceTag=null;
        this.targetDurationTag=null;
        ivBytes=null;
        keyBytes=null;
        lastKeyTag=null;
        this.endListReached=false;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Set first, so a download running on the RecordTask thread stops reading at its next loop
        // check.
        stopRequested = true;

        // Cancelling the timer ends any task scheduled on it.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        sendStatusBroadcast(mediaName,getString(R.string.app_name),"stopped");

        if(this.playlistFile!=null) {
            if (this.playlistFile.exists()) {
                // Closing the local playlist with an end tag makes players treat the recording as
                // finished rather than live. The tag is added only if at least one segment created
                // the file.
                MediaPlaybackStarter.appendLine(this.playlistFile.getAbsolutePath(), "#EXT-X-ENDLIST");
                Toast.makeText(this, getString(R.string.recordservice_RecordComplete), Toast.LENGTH_SHORT).show();
            }
        }

        if(prefs!=null) {
            SharedPreferences.Editor ed = prefs.edit();
            // Clears the current-recording entries that onStartCommand stored.
            ed.putString("RecordMediaPath", "");
            ed.putString("RecordMediaNo", "");
            ed.putString("RecordMediaUrl", "");
            ed.apply();
        }

        try {
            // unregisterReceiver throws if the receiver was never registered, as happens when
            // every start command had a null intent, so the failure is caught here.
            unregisterReceiver(this.stopReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (recordReceiver!=null) {
            // Code 0 tells the receiver that recording has ended.
            recordReceiver.send(0, null);
        }

        if(this.wakeLock!=null) {
            if (this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
        }

        // Passing true also removes the foreground notification.
        stopForeground(true);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // get download data, start downloading or stop service
        if (intent != null) {

            this.prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);
            Date date = new Date();
            // Seconds since the epoch. For example, 1700000000123 ms becomes "1700000000", which
            // names the record directory.
            String timeStamp = String.valueOf(date.getTime() / 1000L);

            String mediaNo = intent.getStringExtra("MediaNo");
            mediaName = intent.getStringExtra("MediaName");
            mediaUrl = intent.getStringExtra("MediaUrl");
            headers = intent.getStringExtra("Headers");
            userAgent = intent.getStringExtra("UserAgent");

            // Stored statically, so onDestroy and downloadSegment can report to whichever receiver
            // the latest start supplied.
            recordReceiver = intent.getParcelableExtra("RecordReceiver");

            appName = this.getString(R.string.app_name);

            Toast.makeText(this, getString(R.string.recordservice_RecordStarting),
                    Toast.LENGTH_LONG).show();

            sendStatusBroadcast(mediaName,getString(R.string.app_name),"starting");

            // define stop broadcast
            PendingIntent stopIntent = PendingIntent.getBroadcast(this, 0,
                    new Intent(getPackageName() + ".receiver.HLSRecordServiceStop"),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // create notification
            this.notificationBuilder = new NotificationCompat.Builder(this, "HLSRecordService")
                    .setTicker(getString(R.string.recordservice_Ticker))
                    .setContentTitle(mediaName)
                    .setContentText(getString(R.string.recordservice_ContentText))
                    .setSmallIcon(R.drawable.baseline_get_app_white_24)
                    .setAutoCancel(true)
                    .setContentIntent(stopIntent)
                    .setGroupSummary(true)
                    .setWhen(System.currentTimeMillis());
            // Lock-screen visibility can be set only from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }
            // From Oreo on, a notification needs an existing channel. Its id must match the
            // "HLSRecordService" id given to the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // create msg notification channel for Oreo
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    NotificationChannel notificationChannel = new NotificationChannel("HLSRecordService",
                            "HLS Record Service", NotificationManager.IMPORTANCE_MIN);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
            this.notification = this.notificationBuilder.build();

            // FLAG_NO_CLEAR keeps the user from swiping the notification away. Tapping it fires
            // the stop broadcast through its content intent.
            this.notification.flags |= Notification.FLAG_NO_CLEAR;
            // Foreground id 4 identifies this notification while the service runs.
            startForeground(4, this.notification);

            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // A partial wake lock keeps the CPU running while the screen is off, so downloads
                // go on. The one-day timeout caps how long it can be held if onDestroy never runs,
                // and a repeated start releases the lock it replaces.
                if(this.wakeLock!=null && this.wakeLock.isHeld()) this.wakeLock.release();
                this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp:HLSRecordServiceWakeLock");
                // hold the wake lock for at most one day
                this.wakeLock.acquire(24 * 60 * 60 * 1000);
            }

            // The storage helpers report failure with the string "error". Each step checks for it
            // before building the next path, and any failure stops the service.
            String sdCardPath=MediaPlaybackStarter.getStorageRoot(this);
            if(!sdCardPath.equals("error")) {

                String recordPath=MediaPlaybackStarter.joinPath(sdCardPath,"Records");
                if(!recordPath.equals("error")) {

                    recordDir =MediaPlaybackStarter.joinPath(recordPath,timeStamp);
                    if(!recordDir.equals("error")) {

                        // Only the path is set here. appendToPlaylist creates the file with its
                        // header when the first segment finishes.
                        this.playlistFile = new File(recordDir+"/playlist.m3u8");

                        JSONObject record = new JSONObject();
                        try {

                            String recordDate=MediaPlaybackStarter.currentDate();

                            // save record info
                            record.put("RecordNo", mediaNo);
                            record.put("RecordName", mediaName);
                            record.put("Description", appName);
                            record.put("RecordDate", recordDate);
                            // The stored playlist path is made relative to the storage root by
                            // removing the root prefix.
                            String newUrl=playlistFile.getAbsolutePath().replace(sdCardPath, "");
                            record.put("PlaylistFile", newUrl);

                            MediaPlaybackStarter.writeText(recordDir + "/info.txt",record.toString());

                            SharedPreferences.Editor ed = this.prefs.edit();
                            // These entries record the active recording so other code can find it.
                            // onDestroy blanks them.
                            ed.putString("RecordMediaPath", recordDir.replace(sdCardPath,""));
                            ed.putString("RecordMediaNo", mediaNo);
                            ed.putString("RecordMediaUrl", playlistFile.getAbsolutePath());
                            ed.apply();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // RecordTask drives the playlist polling and segment downloads on a
                        // background thread. If any path step fails, it is never started and the
                        // service stops.
                        new Thread(new RecordTask(this)).start();
                    } else {
                        // A failed path step stops the service before any download begins.
                        stopService(new Intent(HLSRecordService.this, HLSRecordService.class));
                    }
                } else {
                    stopService(new Intent(HLSRecordService.this, HLSRecordService.class));
                }

            }else{
                // Without a storage root there is nowhere to write, so the user is told and the
                // service stops.
                Toast.makeText(this, getString(R.string.recordservice_NoSdCard), Toast.LENGTH_LONG).show();
                stopService(new Intent(HLSRecordService.this, HLSRecordService.class));
            }

            // register broadcast for stopping service
            IntentFilter stopFilter = new IntentFilter();
            stopFilter.addAction(getPackageName() + ".receiver.HLSRecordServiceStop");
            // The receiver is registered on every branch, including those that have already called
            // stopService.
            registerReceiver(stopReceiver, stopFilter);
        }

        // Not sticky, so a killed recording is not resumed with a null intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * Downloads one segment to recordDir/fileName, then adds it to the local playlist in order. On
     * a key tag with METHOD AES-128, it loads or reuses the key and IV and decrypts the segment as
     * a chain of 16-byte CBC blocks. Any other method, or no tag, means the bytes are written
     * unchanged. A response other than 200 or 206 stops the whole service. A thrown exception
     * marks the sequence as failed so later segments are not blocked.
     */
    public final void downloadSegment(int sequence,PlaylistSegment segment,String fileName) {
        HttpURLConnection request = null;
        try {
            String keyTag = segment.keyLine;
            String infoTag = segment.extInf;
            String segmentUrl = segment.url;
            Integer mediaSequence = segment.sequence;

            // Blocks are decrypted without padding until the final chunk. There, PKCS5 removes the
            // padding.
            String decryptMethod = "AES/CBC/NOPADDING";
            byte[] iv = null;
            byte[] key = null;

            if (keyTag != null) {

                // The key and IV are cached by the full key tag text, so consecutive segments with
                // the same tag skip fetching the key and parsing the IV. A tag without an IV
                // attribute takes each segment's own media sequence number as its IV instead.
                boolean cached = false;
                if (lastKeyTag!=null){
                    if (lastKeyTag.equals(keyTag)) {
                        iv = ivBytes;
                        key = keyBytes;
                        cached = true;
                        if (!keyTag.contains("IV=") && mediaSequence != null) {
                            // A 16-byte buffer with the sequence as a big-endian int at offset 12
                            // gives the same IV as the hex path below. For example, sequence 26
                            // gives twelve zero bytes followed by 00 00 00 1A.
                            iv = ByteBuffer.allocate(16).putInt(12, mediaSequence).array();
                        }
                    }
                }

                if (!cached) {

                    // Takes the METHOD value up to a comma or quote, with or without quotes. For
                    // example, METHOD=AES-128,URI="k" yields AES-128.
                    Pattern p = Pattern.compile("METHOD=\"?([^,\"]*)\"?");
                    Matcher m = p.matcher(keyTag);
                    String method = null;
                    if (m.find()) {
                        method = m.group(1);
                    }

                    if (method != null) {
                        // Only AES-128 is handled. Any other method value clears keyTag, so the
                        // segment is saved unchanged and the cache is cleared.
                        if (method.startsWith("AES-128")) {

                            // get key
                            p = Pattern.compile("URI=\"?([^\"]*)\"?");
                            m = p.matcher(keyTag);

                            if (m.find()) {
                                try {
                                    String keyUrl = m.group(1);
                                    // The key URI may be relative, so it is resolved against the
                                    // segment URL.
                                    keyUrl = MediaPlaybackStarter.resolveUrl(segmentUrl, keyUrl);
                                    if (!keyUrl.equals("error")) {

                                        HttpURLConnection keyRequest = (HttpURLConnection) new URL(keyUrl).openConnection();
                                        keyRequest.setInstanceFollowRedirects(true);
                                        keyRequest.setConnectTimeout(15000);
                                        keyRequest.setReadTimeout(15000);

                                        if (userAgent != null) {
                                            if (!userAgent.equals("")) {
                                                keyRequest.setRequestProperty("User-Agent", userAgent);
                                            }
                                        }

                                        // Headers for the same host as the segment are sent as
                                        // given, except Range and User-Agent. For any other host,
                                        // Cookie is also dropped, so the page's cookies reach only
                                        // the segment host.
                                        if (new URL(segmentUrl).getHost().equals(new URL(keyUrl).getHost())) {
                                            if (headers != null) {
                                                if (!headers.equals("")) {
                                                    try {
                                                        JSONObject headersJson = new JSONObject(headers);
                                                        JSONArray headersArray = headersJson.names();
                                                        for (int i = 0; i < headersJson.length(); i++) {
                                                            if (headersArray != null) {
                                                                // skip range and user-agent headers
                                                                if (!headersArray.getString(i).toLowerCase(Locale.ENGLISH).equals("range") &&
                                                                        !headersArray.getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                                                                    keyRequest.setRequestProperty(headersArray.getString(i), headersJson.get(headersArray.getString(i)).toString());
                                                                }
                                                            }
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        } else {
                                            if (headers != null) {
                                                if (!headers.equals("")) {
                                                    try {
                                                        JSONObject headersJson = new JSONObject(headers);
                                                        JSONArray headersArray = headersJson.names();
                                                        for (int i = 0; i < headersJson.length(); i++) {
                                                            if (headersArray != null) {
                                                                // skip cookie, range and user-agent headers on another host
                                                                if (!headersArray.getString(i).toLowerCase(Locale.ENGLISH).equals("cookie") &&
                                                                        !headersArray.getString(i).toLowerCase(Locale.ENGLISH).equals("range") &&
                                                                        !headersArray.getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                                                                    keyRequest.setRequestProperty(headersArray.getString(i), headersJson.get(headersArray.getString(i)).toString());
                                                                }
                                                            }
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }

                                        // The whole key body is read into memory. If the key
                                        // request throws, key stays null and the segment is still
                                        // downloaded.
                                        InputStream keyStream = keyRequest.getInputStream();

                                        byte[] buffer = new byte[4096];
                                        int bytesRead;

                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        while ((bytesRead = keyStream.read(buffer)) != -1) {
                                            baos.write(buffer, 0, bytesRead);
                                        }
                                        key = baos.toByteArray();

                                        keyStream.close();
                                        keyRequest.disconnect();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // get iv
                            iv = null;
                            // An explicit IV attribute takes precedence. Its hex text has any
                            // leading 0x removed before conversion.
                            p = Pattern.compile("IV=\"?([^,\"]*)\"?");
                            m = p.matcher(keyTag);
                            String ivHex = null;
                            if (m.find()) {
                                ivHex = m.group(1);

                                ivHex = ivHex.replaceAll("^0x", "");
                                iv = AppUtils.hexToBytes(ivHex);
                            } else {
                                // iv not set
                                if (mediaSequence == null) {
                                    // zero iv
                                    iv = new byte[16];
                                } else {
                                    // iv from media sequence id
                                    ivHex = Integer.toHexString(mediaSequence);
                                    // Left-pads the hex sequence to 32 hex digits, which is 16
                                    // bytes. For example, 26 becomes "1a" with 30 zeros in front.
                                    int zeroCount = 32 - ivHex.length();
                                    StringBuilder sb = new StringBuilder(32);
                                    for (int j = 0; j < zeroCount; j++) {
                                        sb.append("0");
                                    }
                                    sb.append(ivHex);
                                    ivHex = sb.toString();

                                    iv = AppUtils.hexToBytes(ivHex);
                                }
                            }

                        } else {

                            // Any method other than AES-128 is treated as unencrypted.
                            keyTag = null;
                        }
                    } else {

                        keyTag = null;
                    }

                    // A key that failed to load is not cached, so the next segment with the same
                    // tag fetches it again.
                    lastKeyTag=(key!=null)?keyTag:null;
                    // The IV is cached as loaded. For a tag without an IV, the cached branch above
                    // replaces it with each segment's own sequence number.
                    ivBytes=iv;
                    keyBytes=key;

                }

            }

            // A fresh connection per segment with 15-second connect and read timeouts. Redirects
            // are followed.
            request = (HttpURLConnection) new URL(segmentUrl).openConnection();
            request.setInstanceFollowRedirects(true);
            request.setConnectTimeout(15000);
            request.setReadTimeout(15000);

            if (userAgent != null) {
                if (!userAgent.equals("")) {
                    request.setRequestProperty("User-Agent", userAgent);
                }
            }

            if (headers != null) {
                if (!headers.equals("")) {
                    try {
                        JSONObject headersJson = new JSONObject(headers);
                        JSONArray headersArray = headersJson.names();
                        for (int i = 0; i < headersJson.length(); i++) {
                            if (headersArray != null) {
                                // skip range and user-agent headers
                                if (!headersArray.getString(i).toLowerCase(Locale.ENGLISH).equals("range") &&
                                        !headersArray.getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                                    request.setRequestProperty(headersArray.getString(i), headersJson.get(headersArray.getString(i)).toString());
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Blocks until response headers arrive, so the RecordTask thread, not the main thread,
            // must call this.
            int response = request.getResponseCode(); // will block

            // 206 is accepted as well as 200, since Range is never sent but a server may still
            // answer partially.
            if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_PARTIAL) {
                long contentLength = -1;
                // Content-Length is needed only to detect the final chunk for padding removal.
                // When it is missing or unparsable it stays -1, and PKCS5 is never selected.
                String sLen = request.getHeaderField("Content-Length");
                if (sLen != null) {
                    try {
                        contentLength = Long.parseLong(sLen);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                InputStream segmentStream = request.getInputStream();
                // The file name comes from the caller, which decides the local naming of segments.
                FileOutputStream fos = new FileOutputStream(new File(recordDir+"/"+fileName));

                byte data[] = new byte[4096];
                byte nextBlock[] = new byte[0];
                int count;
                long total = 0;
                // A stop request ends the read early. The partly written file is then closed and
                // still recorded below.
                while ((count = segmentStream.read(data)) != -1 && !stopRequested) {

                    if (keyTag != null) {

                        total += count;

                        // Bytes that don't fill a 16-byte block carry over to the next read. For
                        // example, 5 carried bytes plus a 4096-byte read makes 4101, mod 5, so
                        // 4096 bytes are decrypted and 5 are kept.
                        int mod = (nextBlock.length + count) % 16;
                        byte totalBlock[] = new byte[count + nextBlock.length];
                        System.arraycopy(nextBlock, 0, totalBlock, 0, nextBlock.length);
                        System.arraycopy(data, 0, totalBlock, nextBlock.length, count);

                        byte block[] = Arrays.copyOfRange(totalBlock, 0, totalBlock.length - mod);

                        if (mod > 0) {
                            nextBlock = Arrays.copyOfRange(totalBlock, totalBlock.length - mod, totalBlock.length);
                        } else {
                            nextBlock = new byte[0];
                        }

                        if (block.length >= 16) {
                            // The final chunk is reached when the bytes read equal Content-Length.
                            // Only that chunk gets PKCS5, which strips the stream's padding.
                            if (contentLength == total) {
                                decryptMethod = "AES/CBC/PKCS5PADDING";
                            }
                            byte cblock[] = AppUtils.decrypt(key, iv, block, decryptMethod);
                            // A null result from decrypt ends this segment's writing. The bytes
                            // already written stay in the file.
                            if (cblock == null) {
                                break;
                            }
                            if (iv != null) {
                                // For CBC, the next chunk's IV is the last 16 ciphertext bytes of
                                // this one, so decryption continues the same chain across reads.
                                iv = Arrays.copyOfRange(block, block.length - 16, block.length);
                            }
                            fos.write(cblock, 0, cblock.length);
                            fos.flush();
                        }

                    } else {
                        // Unencrypted data is written straight through.
                        fos.write(data, 0, count);
                        fos.flush();
                    }

                }
                fos.flush();
                fos.close();

                segmentStream.close();

                // Only the first finished segment is used. An existing thumb.jpg is never
                // replaced.
                if(!thumbnailSaved){
                    File thumb=new File(recordDir+"/thumb.jpg");
                    if(!thumb.exists()){
                        AppUtils.createThumbnail(recordDir+"/"+fileName,thumb.getAbsolutePath());
                    }
                    thumbnailSaved=true;
                }

                // segment downloaded
                downloadedSequences.add(sequence);
                // The saved entry keeps the remote tags but points at the local file name, so the
                // local playlist references the downloaded copy.
                PlaylistSegment savedSegment=new PlaylistSegment(keyTag,infoTag,fileName,mediaSequence);
                segments.add(savedSegment);
                // Appends, in sequence order, every run of ready segments, passing over failed
                // ones, and stops at the first sequence that is neither downloaded nor failed. For
                // example, with nextSequence 10000 and 10001 already downloaded, finishing 10000
                // appends 10000 and then 10001, and nextSequence becomes 10002.
                for (int seq = nextSequence; seq<endSequence; seq++) {
                    if(downloadedSequences.contains(seq)) {
                        int idx = downloadedSequences.indexOf(seq);
                        if (!stopRequested) {
                            appendToPlaylist(segments.get(idx).extInf, segments.get(idx).url);
                            if (recordReceiver!=null) {
                                Bundle status=new Bundle();
                                status.putString("PlaylistFile",playlistFile.getAbsolutePath());
                                recordReceiver.send(100, status);
                            }
                        }
                    }else if (!failedSequences.contains(seq)) {
                        // A sequence still in progress or not yet started blocks the playlist, so
                        // segments are never written out of order.
                        break;
                    }
                    // Advances past each appended or failed sequence so it is not visited again.
                    nextSequence=seq+1;
                }

                // reset failure count
                failureCount = 0;

            }else{
                // Any HTTP status other than 200 or 206 ends the whole recording, not just this
                // segment.
                request.disconnect();
                stopService(new Intent(HLSRecordService.this, HLSRecordService.class));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Counts towards the 10-failure limit, and marks the sequence so the playlist can move
            // past it.
            failureCount++;
            failedSequences.add(sequence);
            if (failureCount >= 10) {
                stopService(new Intent(HLSRecordService.this, HLSRecordService.class));
            }
        }
        if (request != null) {
            request.disconnect();
        }
    }
    /**
     * Adds one #EXTINF line and its URI to the local playlist. The first call creates the file and
     * writes the header taken from the remote playlist. An I/O error stops the service.
     */
    public final void appendToPlaylist(String inf,String url) {

        FileOutputStream fos=null;
        OutputStreamWriter writer=null;

        try {

            // Once the file exists, entries are only appended, so the header is written once per
            // recording.
            if(playlistFile.exists()) {
                fos = new FileOutputStream(playlistFile,true);
                writer = new OutputStreamWriter(fos);
                writer.append(inf);
                writer.append("\n");
                writer.append(url);
                writer.append("\n");
                writer.flush();
                writer.close();
            }else{
                // If createNewFile returns false, the entry is dropped without stopping the
                // service.
                if(playlistFile.createNewFile()) {
                    fos = new FileOutputStream(playlistFile,false);
                    writer = new OutputStreamWriter(fos);
                    writer.append("#EXTM3U\n");
                    if(playlistVersionTag!=null) {
                        if (!playlistVersionTag.equals("")) {
                            writer.append(playlistVersionTag);
                            writer.append("\n");
                        }
                    }
                    // Tells players not to cache, since the file grows while recording.
                    writer.append("#EXT-X-ALLOW-CACHE:NO\n");
                    if(mediaSequenceTag!=null) {
                        if (!mediaSequenceTag.equals("")) {
                            writer.append(mediaSequenceTag);
                            writer.append("\n");
                        }
                    }
                    if(targetDurationTag!=null) {
                        if (!targetDurationTag.equals("")) {
                            writer.append(targetDurationTag);
                            writer.append("\n");
                        }
                    }
                    // The discontinuity marks the start of the recording, since the first recorded
                    // segment is not the stream's first.
                    writer.append("#EXT-X-DISCONTINUITY");
                    writer.append("\n");
                    writer.append(inf);
                    writer.append("\n");
                    writer.append(url);
                    writer.append("\n");
                    writer.flush();
                    writer.close();
                }else{
                    return;
                }
            }

            fos.flush();
            fos.close();

        } catch (Exception e) {
            // Failing to write the playlist ends the recording.
            stopService(new Intent(HLSRecordService.this, HLSRecordService.class));
        }
    }

    /**
     * Fetches the playlist at mediaUrl and returns its media segments. It also stores the version,
     * rewritten media-sequence and target-duration tags for the local header, and sets
     * endListReached on #EXT-X-ENDLIST. A master playlist is followed to its first variant URI. A
     * failed fetch or a non-http(s) URL leaves the text empty and returns an empty list.
     */
    public final List<PlaylistSegment> parsePlaylist(){

        List<PlaylistSegment> result=new ArrayList<>();

        String playlist="";
        // Only http and https URLs are fetched.
        if (mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://"))
        {

            HttpURLConnection connection=new HttpHelper().openConnection(mediaUrl,null,headers,userAgent);

            if (connection != null) {
                try {

                    URL url = connection.getURL();
                    String protocol = url.getProtocol();
                    String host = url.getHost();
                    String sURL;
                    // Rebuilds mediaUrl from the connection's protocol, host, port, path and
                    // query, so user info and any fragment are dropped. Relative segment URIs then
                    // resolve against this URL.
                    sURL = protocol + "://" + host;
                    if (url.getPort() != -1) {
                        sURL += ":" + url.getPort();
                    }
                    sURL += url.getPath();
                    if (url.getQuery() != null) {
                        sURL += "?" + url.getQuery();
                    }
                    mediaUrl=sURL;

                    InputStream response = connection.getInputStream();
                    playlist = new HttpHelper().readBody(response, connection.getContentType());
                    response.close();
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Segments are numbered from the playlist's media sequence, or from 0 when the tag is
        // absent. For example, #EXT-X-MEDIA-SEQUENCE:42 with three segments numbers them 42, 43
        // and 44.
        int sequenceId = 0;
        Pattern p = Pattern.compile("#EXT-X-MEDIA-SEQUENCE:\\s*(\\d+)");
        Matcher m = p.matcher(playlist);
        if (m.find()) {
            String sequenceText = m.group(1);
            if(sequenceText!=null){
                sequenceId = Integer.parseInt(sequenceText);
            }
        }

        // Lines are split on \n, and trim removes a trailing \r from CRLF playlists.
        String[] lines=playlist.split("\n");
        String keyTag=null;
        String infoTag=null;
        String streamTag=null;
        for(String line:lines){
            line=line.trim();
            if(line.startsWith("#EXT-X-VERSION:")){
                this.playlistVersionTag=line;
            }else if(line.startsWith("#EXT-X-MEDIA-SEQUENCE:")){
                // streaming playlist from id 10000
                this.mediaSequenceTag="#EXT-X-MEDIA-SEQUENCE:10000";
            }else if(line.startsWith("#EXT-X-TARGETDURATION:")){
                // Kept verbatim for the local header.
                this.targetDurationTag=line;
            }else if(line.startsWith("#EXT-X-KEY:")){
                // A key tag applies to every following segment until the next key tag, so it is
                // not reset after use.
                keyTag=line;
            }else if(line.startsWith("#EXT-X-STREAM-INF:")){
                streamTag=line;
            }else if(line.startsWith("#EXTINF:")){
                infoTag=line;
            }else if(!line.startsWith("#")){

                // Once a #EXT-X-STREAM-INF line has appeared, the next URI is a variant playlist.
                // Its resolved URL replaces mediaUrl and is parsed recursively in place of this
                // one.
                if(streamTag!=null) {
                    line=MediaPlaybackStarter.resolveUrl(mediaUrl,line);
                    if(!line.equals("error")) {
                        mediaUrl = line;
                        return parsePlaylist();
                    }
                }else if(infoTag!=null && !infoTag.equals("")){
                    line=MediaPlaybackStarter.resolveUrl(mediaUrl,line);
                    if(!line.equals("error")) {
                        // Each segment pairs its resolved URL with the current key tag, its
                        // #EXTINF line and the running sequence number.
                        result.add(new PlaylistSegment(keyTag, infoTag, line,sequenceId));
                        sequenceId++;
                        // Clearing the #EXTINF line means a URI without its own #EXTINF is
                        // skipped.
                        infoTag="";
                    }
                }

            }else if(line.startsWith("#EXT-X-ENDLIST")){
                // Set when the source playlist says no more segments will be added.
                this.endListReached=true;
            }
        }

        return result;
    }
    /**
     * Broadcasts a status change with the given name, description and status string under the
     * app's downloadStatus action. This service sends "starting" and "stopped".
     */
    public final void sendStatusBroadcast(String channelName,String description,String status){
        Intent intent = new Intent();
        intent.setAction(getPackageName() + ".receiver.downloadStatus");
        intent.putExtra("MediaName", channelName);
        intent.putExtra("Description", description);
        intent.putExtra("Status", status);
        sendBroadcast(intent);
    }

    /**
     * Created with the service. onDestroy cancels it and sets it to null.
     */
    public Timer timer=new Timer();

}
