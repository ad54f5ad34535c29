/*
 * A foreground service that keeps a LocalMediaServer running while the service is alive.
 * onStartCommand posts a notification that can't be swiped away, whose Stop action reaches
 * StopReceiver and stops the service. It takes a partial wake lock and a high-performance Wi-Fi
 * lock, then starts a fresh server and broadcasts the batteryOptimizationDialog action. onDestroy
 * stops the server, releases both locks, unregisters the receiver and removes the notification.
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
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.heartbeatinfo.NewerApis;

import net.cyravio.free.R;

import app.proxy.LocalMediaServer;

public class LocalMediaService extends Service {

  public final StopReceiver stopReceiver = new StopReceiver();
  /**
   * Null until the first start command and again after onDestroy; each start command replaces it.
   */
  public LocalMediaServer mediaServer = null;
  public PowerManager.WakeLock wakeLock = null;
  public WifiManager.WifiLock wifiLock = null;

  /**
   * Receives the broadcast from the notification's Stop action; stopping the service triggers
   * onDestroy.
   */
  public static final class StopReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
      context.stopService(new Intent(context, LocalMediaService.class));
    }
  }
  @Override
  public int onStartCommand(Intent intent, int flags, final int startId) {

    // The action matches the one added to intentFilter below, so the Stop button reaches
    // stopReceiver.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".receiver.localMediaService"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "localMediaService")
        .setTicker(getString(R.string.localMediaService_Ticker))
        .setContentTitle(getString(R.string.app_name))
        .setContentText(getString(R.string.localMediaService_ContentText))
        .setSmallIcon(R.drawable.baseline_folder_24)
        .addAction(R.drawable.baseline_folder_24, getString(R.string.localMediaService_Stop), pendingIntent)
        .setWhen(System.currentTimeMillis())
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

    android.app.Notification notification;

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

      NotificationManager mNotificationManager =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel notificationChannel = NewerApis.localMediaServiceChannel();
      mNotificationManager.createNotificationChannel(notificationChannel);

      notification = builder.build();
    } else {
      notification = builder.build();
    }

    notification.flags |= notification.FLAG_NO_CLEAR;

    // Notification ID 5 keeps this notification apart from those of the sibling services.
    startForeground(5, notification);

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(getPackageName() + ".receiver.localMediaService");

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
      NewerApis.registerReceiver(this, stopReceiver, intentFilter);
    } else {
      registerReceiver(stopReceiver, intentFilter);
    }
    // A repeated start command takes new locks, so the ones it replaces are released first.
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myApp:localMediaServiceWakeLock");
    wakeLock.setReferenceCounted(true);
    // The 24-hour timeout lets the wake lock expire even if onDestroy never runs. Reference
    // counting means each acquire needs its own release.
    wakeLock.acquire(24 * 60 * 60 * 1000L);

    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "localMediaServiceWifiLock");
    wifiLock.setReferenceCounted(true);
    // The Wi-Fi lock has no timeout; it lasts until the next start command or onDestroy.
    wifiLock.acquire();

    // A repeated start command stops the running server before it starts another on the same port.
    if (mediaServer != null) mediaServer.stop();
    mediaServer = new LocalMediaServer(this);
    mediaServer.start();

    // Sent on every start command, after the server has been started.
    sendBroadcast(new Intent().setAction(getPackageName() + ".receiver.batteryOptimizationDialog"));

    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // The null check covers a destroy that comes before any start command has created a server.
    if (mediaServer != null) {
      mediaServer.stop();
      mediaServer = null;
    }

    if (wifiLock.isHeld()) wifiLock.release();
    if (wakeLock.isHeld()) wakeLock.release();

    // Uses the same receiver instance that onStartCommand registered.
    unregisterReceiver(stopReceiver);

    stopForeground(true);
  }

}
