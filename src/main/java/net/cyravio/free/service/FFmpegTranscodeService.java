/*
 * Runs a foreground service that starts a local web server on port 3489. When a media URL is
 * given, FFmpeg also turns that stream into a rolling HLS playlist in a "Live" storage
 * subdirectory, either copying the streams or re-encoding them. All setup happens in
 * onStartCommand, in this order: stop the local media service, post the foreground notification,
 * broadcast showDialog, take wake and Wi-Fi locks, restart the server, build and launch the FFmpeg
 * command with its execute and log callbacks, and register the stop receiver. onDestroy undoes
 * each of these steps. Tapping the notification sends the stop broadcast, which the receiver turns
 * into a stopService call.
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
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;

import lib.player.core.task.FFmpegExecuteCallback;
import lib.player.core.task.FFmpegLogCallback;
import lib.player.core.util.MediaPlaybackStarter;
import lib.player.core.util.WebServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import net.cyravio.free.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FFmpegTranscodeService extends Service {

    /**
     * Taken from the "FFmpegReceiver" extra on each start; this class only stores it.
     */
    public ResultReceiver resultReceiver;
    public WebServer server;
    /**
     * Registered at the end of onStartCommand and unregistered in onDestroy. It handles the
     * package-qualified FFmpegTranscodeServiceStop action fired by the notification.
     */
    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.stopService(new Intent(context,FFmpegTranscodeService.class));
        }
    };
    /**
     * Both locks outlive a single start command. A new start releases the held lock before
     * creating a replacement, so repeated starts do not pile up locks.
     */
    public PowerManager.WakeLock wakeLock = null;
    public WifiManager.WifiLock wifiLock = null;

    public FFmpegTranscodeService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent nothing is set up, and the method only returns START_NOT_STICKY.
        if(intent!=null)
        {
            // LocalMediaService also builds a WebServer on port 3489, so it is stopped before this
            // service starts its own.
            stopService(new Intent(this,LocalMediaService.class));

            final SharedPreferences prefs = getSharedPreferences("DB", MODE_PRIVATE);

            String mediaName = intent.getStringExtra("MediaName");
            String description = intent.getStringExtra("Description");
            String mediaLogo = intent.getStringExtra("MediaLogo");
            String mediaUrl = intent.getStringExtra("MediaUrl");
            String headers = intent.getStringExtra("Headers");
            String userAgent = intent.getStringExtra("UserAgent");
            resultReceiver = intent.getParcelableExtra("FFmpegReceiver");

            // The action string matches the filter registered at the end of this method, so the
            // content intent reaches stopReceiver.
            Intent notificationIntent = new Intent(getPackageName()+".receiver.FFmpegTranscodeServiceStop");
            PendingIntent stopIntent = PendingIntent.getBroadcast(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "FFmpegTranscodeService")
                    .setTicker(getString(R.string.webservice_Ticker))
                    .setContentTitle(mediaName)
                    .setContentText(getString(R.string.webservice_ContentText))
                    .setSmallIcon(R.drawable.baseline_tune_white_24)
                    .setAutoCancel(true)
                    .setContentIntent(stopIntent)
                    .setGroupSummary(true)
                    .setWhen(System.currentTimeMillis());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            // Notification channels exist only from Android O on. The id must equal the builder's
            // channel id, and IMPORTANCE_MIN keeps the notice silent and low in the shade.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager =
                        (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                if(notificationManager != null) {
                    NotificationChannel channel =
                            new NotificationChannel("FFmpegTranscodeService", "FFmpeg Transcode Service",
                                    NotificationManager.IMPORTANCE_MIN);
                    notificationManager.createNotificationChannel(channel);
                }
            }
            Notification notification = builder.build();
            // FLAG_NO_CLEAR stops the user from swiping the notice away. Id 9 differs from the ids
            // 3 and 5 used by the other two services.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            startForeground(9, notification);

            // Sent once per start command, before the locks and the server are set up.
            Intent showDialogIntent = new Intent();
            showDialogIntent.setAction(getPackageName()+".receiver.showDialog");
            sendBroadcast(showDialogIntent);

            PowerManager powerManager = (PowerManager) this.getSystemService( Context.POWER_SERVICE);
            if(powerManager!=null)
            {
                if(wakeLock!=null) if(wakeLock.isHeld()) wakeLock.release();
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp:FFmpegTranscodeServiceWakeLock");
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, which is 24 hours and fits in an int. The
                // lock therefore releases itself after a day even if onDestroy never runs.
                wakeLock.acquire(1000 * 60 * 60 * 24 );
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService( Context.WIFI_SERVICE);
            if(wifiManager!=null){
                if(wifiLock!=null) if(wifiLock.isHeld()) wifiLock.release();
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF , "FFmpegTranscodeServiceWifiLock");
                wifiLock.acquire();
                // With reference counting on, the single acquire above is balanced by the single
                // release made in onDestroy or on the next start.
                wifiLock.setReferenceCounted(true);
            }

            // The old server is stopped first because the replacement uses the same port and root.
            if(server!=null) server.stopServer();
            server = new WebServer(this, 3489,"/");
            // daemon must be set before the thread starts so that the running server sees it.
            server.daemon = true;
            new Thread(server).start();

            // getStorageDir returns the string "error" when no storage is available. In that case,
            // or when MediaUrl is missing, no FFmpeg run starts, but the server and stop receiver
            // are still set up.
            String cachePath=MediaPlaybackStarter.getStorageDir(this);
            if(!cachePath.equals("error") && mediaUrl!=null)
            {
                //Clean Live Files
                String liveDirTmp= MediaPlaybackStarter.createSubDir(cachePath,"Live");
                // Deletes only the direct children of Live so the new playlist starts fresh.
                // listFiles returns null if the path is not a readable directory, and a non-empty
                // subdirectory just fails to delete.
                File liveDirFile = new File(liveDirTmp);
                if(liveDirFile.exists()) {
                    File[] children = liveDirFile.listFiles();
                    if (children != null) {
                        for (File child : children) {
                            if (child.delete()) Log.i("export", child.getName() + " deleted");
                        }
                    }
                }

                // Collects one "Name: value" line per header, each ending in CRLF, for FFmpeg's
                // -headers option.
                StringBuilder stringBuilder = new StringBuilder();

                if (userAgent != null && !userAgent.equals("")) {
                    stringBuilder.append("User-Agent").append(": ").append(userAgent).append("\r\n");
                }
                // Headers arrives as a JSON object string. Range and User-Agent keys are skipped
                // whatever their case, so any user agent comes only from the UserAgent extra or
                // the fallback below. For example, {"Referer":"x","range":"bytes=0-"} yields just
                // "Referer: x\r\n".
                if (headers != null && !headers.equals("")) {
                    try {
                        JSONObject headersObj = new JSONObject(headers);
                        JSONArray names = headersObj.names();
                        // names is null only for an empty object, and then length() is 0 too.
                        // Malformed JSON throws, and the exception is printed; lines appended
                        // before the failure are kept.
                        for (int i = 0; i < headersObj.length(); i++) {
                            if(names!=null) {
                                if (names.getString(i).toLowerCase(Locale.ENGLISH).equals("range") ||
                                        names.getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent"))
                                    continue;

                                stringBuilder.append(names.getString(i)).append(": ").append(headersObj.get(names.getString(i)).toString()).append("\r\n");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The stored default user agent is used only when no header line at all was
                // produced.
                if(stringBuilder.length()==0){
                    stringBuilder.append("User-Agent").append(": ")
                            .append(MediaPlaybackStarter.getUserAgent(this,prefs))
                            .append("\r\n");
                }

                ArrayList<String> ffmpeg_options = new ArrayList<>();

                // HTTP(S) inputs get the header block plus reconnect options, with a retry delay
                // capped at 15 seconds. RTSP inputs are forced onto TCP. Any other URL gets
                // neither.
                if(mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://")){
                    ffmpeg_options.add("-headers");
                    ffmpeg_options.add(stringBuilder.toString());
                    ffmpeg_options.add("-reconnect");
                    ffmpeg_options.add("1");
                    ffmpeg_options.add("-reconnect_at_eof");
                    ffmpeg_options.add("1");
                    ffmpeg_options.add("-reconnect_streamed");
                    ffmpeg_options.add("1");
                    ffmpeg_options.add("-reconnect_delay_max");
                    ffmpeg_options.add("15");
                }else if(mediaUrl.startsWith("rtsp://")){
                    ffmpeg_options.add("-rtsp_transport");
                    ffmpeg_options.add("tcp");
                }
                ffmpeg_options.add("-i");
                ffmpeg_options.add(mediaUrl);

                // -map 0 keeps every stream from the input, and -sn then drops subtitles.
                ffmpeg_options.add("-map");
                ffmpeg_options.add("0");
                ffmpeg_options.add("-sn");

                // The pref defaults to false, which means stream copy. When true, the stream is
                // re-encoded to H.264 and AAC at the fastest preset, and a toast tells the user.
                boolean transcode = prefs.getBoolean("FFmpegEnableTranscode", false);

                ffmpeg_options.add("-vcodec");
                if(transcode){
                    ffmpeg_options.add("libx264");
                    ffmpeg_options.add("-acodec");
                    ffmpeg_options.add("aac");
                    ffmpeg_options.add("-preset");
                    ffmpeg_options.add("ultrafast"); //ultrafast,superfast,veryfast,faster,fast,medium,slow,slower,veryslow
                    Toast.makeText(this, getString(R.string.ffmpeg_transcode_Message), Toast.LENGTH_SHORT).show();
                }else{
                    ffmpeg_options.add("copy");
                    ffmpeg_options.add("-acodec");
                    ffmpeg_options.add("copy");
                }
                // Segments are numbered from 10000 and last 10 seconds each, and the playlist
                // lists only the 3 newest. delete_segments removes older .ts files, and %05d gives
                // names such as media_10000.ts.
                ffmpeg_options.add("-start_number");
                ffmpeg_options.add("10000");
                ffmpeg_options.add("-hls_time");
                ffmpeg_options.add("10");
                ffmpeg_options.add("-hls_list_size");
                ffmpeg_options.add("3");
                ffmpeg_options.add("-hls_flags");
                ffmpeg_options.add("delete_segments+append_list");
                ffmpeg_options.add("-hls_segment_filename");
                ffmpeg_options.add(liveDirTmp + "/media_%05d.ts");
                ffmpeg_options.add("-f");
                ffmpeg_options.add("hls");
                ffmpeg_options.add(liveDirTmp+"/index.m3u8");

                String[] ffmpeg_command = ffmpeg_options.toArray(new String[0]);

                // executeAsync returns at once, so the service's main thread is not blocked while
                // FFmpeg runs. The callback receives the original media details.
                FFmpeg.executeAsync(ffmpeg_command, new FFmpegExecuteCallback(this,mediaName,description,
                        mediaLogo,mediaUrl,headers,userAgent));

                // The log callback is set globally through Config after the run starts. It is
                // handed the Live directory path rather than the source URL.
                Config.enableLogCallback(new FFmpegLogCallback(this, mediaName, description, mediaLogo, liveDirTmp, headers, userAgent));
            }

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getPackageName()+".receiver.FFmpegTranscodeServiceStop");
            registerReceiver(stopReceiver, intentFilter);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start and stop intents.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called even when no FFmpeg run was started.
        FFmpeg.cancel();

        if(server!=null) {
            server.stopServer();
            server=null;
        }

        try {
            // unregisterReceiver throws when the receiver was never registered, as after a start
            // with a null intent, so that failure is caught and printed.
            unregisterReceiver(stopReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(wifiLock!=null) if(wifiLock.isHeld()) wifiLock.release();
        if(wakeLock!=null) if(wakeLock.isHeld()) wakeLock.release();

        // Passing true also removes the foreground notification.
        stopForeground(true);
    }
}
