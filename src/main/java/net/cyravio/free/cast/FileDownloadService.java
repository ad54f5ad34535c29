/*
 * A foreground service for a recording or download into a new folder, named by the current second,
 * under the app directory's Records folder; a FolderTask thread is given that folder. A Timer
 * ticks once a second. Each tick turns the public fields progress, position, duration,
 * playlistFile, viaFfmpeg and copyFinished into notification text and a "downloading" status
 * broadcast, and reports the playlist path to the static resultReceiver. onStartCommand posts the
 * notification, takes wake and Wi-Fi locks and broadcasts "starting". onDestroy stops the timer,
 * broadcasts "stopped", sends result code 0, clears the record* preferences, cancels FFmpeg,
 * starts a RecordStartAction and releases what was taken.
 */
package net.cyravio.free.cast;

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
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.util.FolderTask;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.google.firebase.heartbeatinfo.NewerApis;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import net.cyravio.free.R;

import app.proxy.FileUtils;
import app.proxy.MediaUtils;

import ffmpeg.RecordStartAction;

public class FileDownloadService extends Service {

  public final StopReceiver stopReceiver = new StopReceiver();
  /**
   * These statics are shared by every instance; mediaName and resultReceiver are overwritten by
   * each start command.
   */
  public static String mediaName = "";
  public static String appName = "";
  public static ResultReceiver resultReceiver;
  /**
   * The timer formats both values as sizes: index 0 is the amount so far and index 1 the total. A
   * total of 0 counts as unknown.
   */
  public final long[] progress = new long[2];
  /**
   * viaFfmpeg and copyFinished pick result code 100 over 99 in the timer. stopped is set in
   * onDestroy.
   */
  public boolean viaFfmpeg = false;
  public boolean copyFinished = false;
  public boolean stopped = false;
  public boolean started = false;
  /**
   * Time strings read with MediaUtils.parseTimeToSeconds. An empty duration, or "00:00:00", counts
   * as unknown.
   */
  public String duration = "";
  public String position = "";
  public String mediaId = null;
  public String mediaUrl = null;
  public String headers = null;
  public String userAgent = null;
  /**
   * Once set, its absolute path goes to resultReceiver on every timer tick.
   */
  public File playlistFile = null;
  public Notification notification = null;
  public NotificationCompat.Builder builder = null;

  public SharedPreferences mSharedPreferences = null;
  /**
   * A cancelled Timer can't be scheduled again. onDestroy cancels it and sets the field to null.
   */
  public Timer timer = new Timer();
  public PowerManager.WakeLock wakeLock = null;
  public WifiManager.WifiLock wifiLock = null;

  /**
   * Receives the broadcast from the notification's Stop action and stops the service, which
   * triggers onDestroy.
   */
  public static final class StopReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
      context.stopService(new Intent(context, FileDownloadService.class));
    }
  }

  /**
   * Sends the downloadStatus action with the given name, description and status. The callers use
   * "starting", "downloading" and "stopped".
   */
  public void sendStatus(String name, String description, String status) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(getPackageName() + ".receiver.downloadStatus");

    broadcastIntent.putExtra("mediaName", name);
    broadcastIntent.putExtra("mediaDescription", description);
    broadcastIntent.putExtra("status", status);

    sendBroadcast(broadcastIntent);
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {

    mSharedPreferences = getSharedPreferences("DB", Context.MODE_PRIVATE);

    // mediaId, mediaUrl, headers and userAgent are kept in fields for the length of the run.
    mediaId = intent.getStringExtra("mediaId");
    mediaName = intent.getStringExtra("mediaName");
    appName = getString(R.string.app_name);
    mediaUrl = intent.getStringExtra("mediaUrl");
    headers = intent.getStringExtra("headers");
    userAgent = intent.getStringExtra("userAgent");
    resultReceiver = intent.getParcelableExtra("resultReceiver");

    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".receiver.fileDownloadService"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    builder = new NotificationCompat.Builder(this, "fileDownloadService")
        .setTicker(getString(R.string.downloadservice_Ticker))
        .setContentTitle(getString(R.string.app_name))
        .setContentText(mediaName + " " + getString(R.string.downloadservice_ContentText))
        .setSmallIcon(R.drawable.baseline_get_app_24)
        .addAction(R.drawable.baseline_get_app_24, getString(R.string.downloadservice_Stop), pendingIntent)
        .setWhen(System.currentTimeMillis())
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

      NotificationManager mNotificationManager =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel notificationChannel = NewerApis.fileDownloadChannel();
      mNotificationManager.createNotificationChannel(notificationChannel);

      notification = builder.build();
    } else {
      notification = builder.build();
    }

    notification.flags |= notification.FLAG_NO_CLEAR;

    // Notification ID 3. The timer reposts under the same ID, which updates this notification in
    // place.
    startForeground(3, notification);

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(getPackageName() + ".receiver.fileDownloadService");

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
      NewerApis.registerReceiver(this, stopReceiver, intentFilter);
    } else {
      registerReceiver(stopReceiver, intentFilter);
    }
    // A repeated start command takes new locks, so the ones it replaces are released first.
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
    // The 24-hour timeout lets the wake lock expire even if onDestroy never runs. Reference
    // counting means each acquire needs its own release.
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myApp:fileDownloadServiceWakeLock");
    wakeLock.setReferenceCounted(true);
    wakeLock.acquire(24 * 60 * 60 * 1000L);

    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "fileDownloadServiceWifiLock");
    wifiLock.setReferenceCounted(true);
    wifiLock.acquire();

    // "starting" goes out before any folder exists, so a start that fails still reports "starting"
    // and then "stopped" from onDestroy.
    sendStatus(mediaName, appName, "starting");

    Toast toast = Toast.makeText(this, getString(R.string.downloadservice_DownloadStarting), Toast.LENGTH_LONG);
    toast.show();

    String appDirPath = FileUtils.getAppDir(this);
    if (appDirPath.equals("error")) {
      stopService(new Intent(this, FileDownloadService.class));
    } else {

      String recordsDirPath = FileUtils.createSubDir(appDirPath, "Records");
      if (!recordsDirPath.equals("error")) {

        // Epoch seconds, e.g. 1700000000123 ms gives the folder name "1700000000".
        String tsName = String.valueOf(System.currentTimeMillis() / 1000);
        final String folderPath = FileUtils.createSubDir(recordsDirPath, tsName);

        if (!folderPath.equals("error")) {

          // Runs on its own thread so onStartCommand returns without waiting for it.
          new Thread(new FolderTask(this, folderPath, appDirPath, 8)).start();

          // Runs on the Timer's thread, first after 1 second and then every second. Nothing is
          // shown or sent until progress[0] is above 0.
          timer.schedule(new TimerTask() {
            @Override
            public void run() {
              String newContentTitle;
              String newContentText;
              if (progress[0] > 0) {
                if (!position.isEmpty()) {
                  // Estimates the bytes done from the share of time done. If parseTimeToSeconds
                  // gives 60 and 240 and progress[1] is 8,000,000, the text shows 2,000,000 of
                  // 8,000,000 and 25.00%. positionSeconds * 100 is int arithmetic done before the
                  // cast.
                  if (!duration.isEmpty() && !duration.equals("00:00:00")) {
                    newContentTitle = mediaName + " " + getString(R.string.downloadservice_ContentText);
                    int positionSeconds = MediaUtils.parseTimeToSeconds(position);
                    int durationSeconds = MediaUtils.parseTimeToSeconds(duration);
                    double perc = (double) (positionSeconds * 100) / durationSeconds;
                    newContentText = FileUtils.formatSize(progress[1] * positionSeconds / durationSeconds) + " / " + FileUtils.formatSize(progress[1]) + " - %" + new DecimalFormat("#0.00").format(perc) + " " + getString(R.string.downloadservice_Complete);
                  } else {
                    newContentTitle = mediaName + " " + getString(R.string.downloadservice_ContentText);
                    newContentText = position + " " + getString(R.string.downloadservice_Complete);
                  }
                } else if (progress[1] > 0) {
                  double perc = (double) (progress[0] * 100L) / progress[1];
                  newContentTitle = mediaName + " " + getString(R.string.downloadservice_ContentText);
                  newContentText = FileUtils.formatSize(progress[0]) + " / " + FileUtils.formatSize(progress[1]) + " - %" + new DecimalFormat("#0.00").format(perc) + " " + getString(R.string.downloadservice_Complete);
                } else {
                  newContentTitle = mediaName + " " + getString(R.string.downloadservice_ContentText);
                  newContentText = FileUtils.formatSize(progress[0]) + " " + getString(R.string.downloadservice_Complete);
                }
                builder.setContentTitle(newContentTitle);
                builder.setContentText(newContentText);

                notification = builder.build();
                notification.flags |= notification.FLAG_NO_CLEAR;

                // Calling startForeground again with ID 3 replaces the notification's content.
                startForeground(3, notification);

                sendStatus(newContentTitle, newContentText, "downloading");

                if (playlistFile != null && resultReceiver != null) {

                  Bundle bundle = new Bundle();
                  bundle.putString("playlistFile", playlistFile.getAbsolutePath());
                  // Code 100 signals that the file can be played (an FFmpeg playlist or a finished
                  // copy) and 99 that a copy is still running; both carry the playlist path.
                  resultReceiver.send((viaFfmpeg || copyFinished) ? 100 : 99, bundle);
                }
              }
            }
          }, 1000, 1000);
        } else stopService(new Intent(this, FileDownloadService.class));
      } else stopService(new Intent(this, FileDownloadService.class));
    }


    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (timer != null) {
      // cancel stops later ticks, and purge drops the cancelled task from the queue.
      timer.cancel();
      timer.purge();
      timer = null;
    }

    // Set before the status broadcast, so anything reading stopped after this point sees true.
    stopped = true;
    sendStatus(mediaName, appName, "stopped");

    // Code 0, with no bundle, tells the receiver the service has stopped, after the 99 and 100
    // codes sent by the timer.
    if (resultReceiver != null) resultReceiver.send(0, null);

    // Blanks the record media ID, path and URL. The check covers a destroy before onStartCommand
    // has set the preferences.
    if (mSharedPreferences != null) {
      SharedPreferences.Editor editor = mSharedPreferences.edit();

      editor.putString("recordMediaId", "");
      editor.putString("recordMediaPath", "");
      editor.putString("recordMediaUrl", "");

      editor.apply();
    }

    FFmpeg.cancel();

    // Runs on a new thread so onDestroy doesn't wait for it.
    Thread thread = new Thread(new RecordStartAction(this, 0));
    thread.start();

    if (wifiLock.isHeld()) wifiLock.release();
    if (wakeLock.isHeld()) wakeLock.release();

    unregisterReceiver(stopReceiver);

    // Passing true also removes the foreground notification.
    stopForeground(true);
  }

}
