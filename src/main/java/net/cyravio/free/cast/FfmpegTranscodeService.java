/*
 * A foreground service that uses mobile-ffmpeg to turn the media URL in its start intent into a
 * rolling HLS playlist inside the app directory's Live folder. onStartCommand posts a notification
 * that can't be swiped away, whose Stop action sends a broadcast that StopReceiver turns into
 * stopService. It then takes wake and Wi-Fi locks, starts LocalMediaService if needed and empties
 * the Live folder. Next it builds FFmpeg's argument list from the headers, the user agent and the
 * "DB" preferences, and starts FFmpeg asynchronously with a TranscodeCallback and a global
 * LogCallback. onDestroy undoes these steps: it cancels FFmpeg, releases the locks, unregisters
 * the receiver and removes the notification.
 */
package net.cyravio.free.cast;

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
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.google.firebase.heartbeatinfo.NewerApis;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.cyravio.free.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.proxy.AppUtils;
import app.proxy.FileUtils;
import app.proxy.MediaUtils;

import ffmpeg.LogCallback;
import ffmpeg.TranscodeCallback;

public class FfmpegTranscodeService extends Service {

  /**
   * The same instance is registered in onStartCommand and passed to unregisterReceiver in
   * onDestroy, so it must not be replaced.
   */
  public final StopReceiver stopReceiver = new StopReceiver();
  public static final int DEFAULT_FLAGS = 0;
  /**
   * Both locks are created on each start command and released in onDestroy if they are still held.
   */
  public PowerManager.WakeLock wakeLock = null;
  public WifiManager.WifiLock wifiLock = null;
  public ResultReceiver ffmpegReceiver = null;

  /**
   * Receives the broadcast from the notification's Stop action. Stopping the service triggers
   * onDestroy, which does the cleanup.
   */
  public static final class StopReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
      context.stopService(new Intent(context, FfmpegTranscodeService.class));
    }
  }
  @Override
  public int onStartCommand(Intent intent, int flags, final int startId) {

    // These preferences supply the ffmpegEnableTranscode switch and the fallback user agent
    // through MediaUtils.getUserAgent.
    SharedPreferences mSharedPreferences = getSharedPreferences("DB", MODE_PRIVATE);

    // Any of these extras may be null. A null mediaUrl makes the service stop itself further down.
    String mediaName = intent.getStringExtra("mediaName");
    String mediaDescription = intent.getStringExtra("mediaDescription");
    String mediaLogo = intent.getStringExtra("mediaLogo");

    String mediaUrl = intent.getStringExtra("mediaUrl");
    String mediaMimeType = intent.getStringExtra("mediaMimeType");
    String headers = intent.getStringExtra("headers");
    String userAgent = intent.getStringExtra("userAgent");
    // Kept in a field for the FFmpeg callbacks, which answer once and then clear it.
    ffmpegReceiver = intent.getParcelableExtra("ffmpegReceiver");

    // The broadcast action matches the one added to intentFilter below, so tapping Stop reaches
    // stopReceiver.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".receiver.ffmpegTranscodeService"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    // The builder names channel ID ffmpegTranscodeService. On Android 8 and later, the channel
    // created below must carry that ID or the notification isn't shown.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ffmpegTranscodeService")
        .setTicker(getString(R.string.transcodeService_Ticker))
        .setContentTitle(mediaName)
        .setContentText(getString(R.string.transcodeService_ContentText))
        .setSmallIcon(R.drawable.baseline_tune_24)
        .addAction(R.drawable.baseline_tune_24, getString(R.string.transcodeService_Stop), pendingIntent)
        .setWhen(System.currentTimeMillis())
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

    android.app.Notification notification;

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

      NotificationManager mNotificationManager =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel notificationChannel = NewerApis.ffmpegTranscodeChannel();
      mNotificationManager.createNotificationChannel(notificationChannel);

      notification = builder.build();
    } else {
      notification = builder.build();
    }

    // FLAG_NO_CLEAR keeps the user from swiping the notification away while the job runs.
    notification.flags |= notification.FLAG_NO_CLEAR;

    // Notification ID 9 differs from the IDs 3, 5 and 6 used by the sibling services, so each
    // service keeps its own notification.
    startForeground(9, notification);

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(getPackageName() + ".receiver.ffmpegTranscodeService");

    // From Android 13 the receiver is registered through the NewerApis helper; older versions use
    // the plain overload.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
      NewerApis.registerReceiver(this, stopReceiver, intentFilter);
    } else {
      registerReceiver(stopReceiver, intentFilter);
    }
    // A repeated start command takes new locks, so the ones it replaces are released first.
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
    // The 24-hour timeout (86,400,000 ms) lets the wake lock expire by itself if onDestroy never
    // runs. Because the lock is reference counted, each acquire needs its own release.
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myApp:ffmpegTranscodeServiceWakeLock");
    wakeLock.setReferenceCounted(true);
    wakeLock.acquire(24 * 60 * 60 * 1000L);

    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    // The Wi-Fi lock has no timeout, so only the next start command or onDestroy releases it.
    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ffmpegTranscodeServiceWifiLock");
    wifiLock.setReferenceCounted(true);
    wifiLock.acquire();

    // startServiceCompat gets a bare intent with no extras, and is skipped when the service is
    // already running.
    if (!AppUtils.isServiceRunning(this, LocalMediaService.class)) {
      MediaUtils.startServiceCompat(this, new Intent(this, LocalMediaService.class));
    }

    String appDirPath = FileUtils.getAppDir(this);
    // "error" is the sentinel FileUtils returns on failure; without a directory, its Live folder or
    // a URL the service stops itself instead.
    if (!appDirPath.equals("error") && mediaUrl != null) {

      final String folderPath = FileUtils.createSubDir(appDirPath, "Live");
      if (folderPath.equals("error")) {
        stopService(new Intent(this, FfmpegTranscodeService.class));
        return START_NOT_STICKY;
      }

      // Removes old segments and the old index.m3u8 so that the append_list flag below doesn't
      // continue a stale playlist. Only files at the top level are deleted, and failed deletions
      // are skipped without a log entry.
      File playlistDir = new File(folderPath);
      if (playlistDir.exists()) {
        final File[] playlistFiles = playlistDir.listFiles();
        if (playlistFiles != null) {
          for (final File playlistFile : playlistFiles) {
            if (playlistFile.delete()) {
              Log.i("export", playlistFile.getName() + " deleted");
            }
          }
        }
      }

      // Builds the value of FFmpeg's -headers option as CRLF-terminated lines. For example,
      // userAgent "UA" and headers {"Referer":"r","Range":"bytes=500-"} give "User-Agent:
      // UA\r\nReferer: r\r\nRange: bytes=0-\r\n", with the JSON keys in whatever order JSONObject
      // yields them.
      StringBuilder ffmpegHeaders = new StringBuilder();
      if (userAgent != null && !userAgent.isEmpty()) {
        ffmpegHeaders.append("User-Agent: ").append(userAgent).append("\r\n");
      }

      if (headers != null && !headers.isEmpty()) {
        try {
          JSONObject jsonObj = new JSONObject(headers);
          Iterator<String> keys = jsonObj.keys();
          while (keys.hasNext()) {
            String key = keys.next();
            // Range always restarts at byte 0; User-Agent comes from the extra above
            if (key.equalsIgnoreCase("range")) {
              ffmpegHeaders.append(key).append(": ").append("bytes=0-");
            } else if (key.equalsIgnoreCase("user-agent")) continue;
            else ffmpegHeaders.append(key).append(": ").append(jsonObj.get(key));
            ffmpegHeaders.append("\r\n");
          }
        } catch (JSONException ignored) {
        }
      }
      // The fallback applies when no user agent was given and the JSON added no line. A headers
      // value of just {"user-agent":"x"} with an empty userAgent extra also ends here.
      if (ffmpegHeaders.length() == 0) {
        ffmpegHeaders.append("User-Agent").append(": ").append(MediaUtils.getUserAgent(this, mSharedPreferences)).append("\r\n");
      }

      final List<String> parameters = new ArrayList<>();
      // The check is by prefix, so https URLs also get the headers and reconnect options;
      // reconnects wait at most 15 seconds. Any scheme other than http or rtsp gets no input
      // options.
      if (mediaUrl.startsWith("http")) {
        parameters.add("-headers");
        parameters.add(ffmpegHeaders.toString());

        parameters.addAll(Arrays.asList("-reconnect", "1", "-reconnect_at_eof", "1", "-reconnect_streamed", "1", "-reconnect_delay_max", "15"));
      } else if (mediaUrl.startsWith("rtsp")) {
        parameters.addAll(Arrays.asList("-rtsp_transport", "tcp"));
      }

      parameters.add("-i");

      parameters.add(mediaUrl);

      // "-map 0" takes every stream of the input, then -dn and -sn drop the data and subtitle
      // streams.
      parameters.addAll(Arrays.asList("-map", "0", "-dn", "-sn"));

      // With the preference on, video and audio are re-encoded to H.264 and AAC using the fastest
      // x264 preset. Otherwise both streams are copied unchanged.
      if (mSharedPreferences.getBoolean("ffmpegEnableTranscode", false)) {
        parameters.addAll(Arrays.asList("-c:v", "libx264", "-c:a", "aac"));
        parameters.add("-preset");
        parameters.add("ultrafast");

        Toast toast = Toast.makeText(this, getString(R.string.ffmpeg_transcode_Message), Toast.LENGTH_SHORT);
        toast.show();
      } else {
        parameters.addAll(Arrays.asList("-c:v", "copy", "-c:a", "copy"));
      }

      // Segments are numbered from 10000 and last about 5 seconds each. The playlist keeps the
      // newest 5 entries and older segment files are deleted. With %05d the first file is
      // media_10000.ts.
      parameters.addAll(Arrays.asList("-start_number", "10000", "-hls_time", "5"));
      parameters.addAll(Arrays.asList("-hls_list_size", "5", "-hls_flags", "delete_segments+append_list"));

      parameters.add("-hls_segment_filename");
      parameters.add(folderPath + "/" + "media_%05d.ts");

      parameters.add("-f");
      parameters.add("hls");

      parameters.add(folderPath + "/" + "index.m3u8");

      // executeAsync returns at once; TranscodeCallback receives the same metadata to handle the
      // end of the run.
      FFmpeg.executeAsync(parameters.toArray(new String[0]), new TranscodeCallback(this, mediaName, mediaDescription, mediaLogo, mediaUrl, mediaMimeType, headers, userAgent));

      // The log callback is global FFmpeg config, so each start command replaces the previous one.
      // This callback alone gets folderPath.
      Config.enableLogCallback(new LogCallback(this, mediaName, mediaDescription, mediaLogo, folderPath, headers, userAgent, mediaUrl, mediaMimeType));

      sendBroadcast(new Intent().setAction(getPackageName() + ".receiver.batteryOptimizationDialog"));
    } else {
      stopService(new Intent(this, FfmpegTranscodeService.class));
    }

    // START_NOT_STICKY keeps the system from restarting the service with a null intent after its
    // process is killed.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Stops the running FFmpeg execution before the locks that kept the device and Wi-Fi awake are
    // released.
    FFmpeg.cancel();

    if (wifiLock.isHeld()) wifiLock.release();
    if (wakeLock.isHeld()) wakeLock.release();

    unregisterReceiver(stopReceiver);

    // Passing true also removes the foreground notification.
    stopForeground(true);
  }


}
