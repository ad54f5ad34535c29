/*
 * A foreground service that runs a MediaProxyServer for the URL, headers and user agent given as
 * start-intent extras. onStartCommand posts a notification titled with mediaName that can't be
 * swiped away; its Stop action reaches StopReceiver, which stops the service. It then takes a
 * partial wake lock and a high-performance Wi-Fi lock, replaces any running proxy with a new one
 * and broadcasts the batteryOptimizationDialog action. onDestroy stops the proxy, releases the
 * locks, unregisters the receiver and removes the notification.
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
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.heartbeatinfo.NewerApis;

import net.cyravio.free.R;

import app.proxy.MediaProxyServer;

public class ProxyService extends Service {

  public final StopReceiver stopReceiver = new StopReceiver();
  /**
   * Holds the proxy started by the latest start command, or null before the first start and after
   * onDestroy.
   */
  public MediaProxyServer proxyServer = null;
  public PowerManager.WakeLock wakeLock = null;
  public WifiManager.WifiLock wifiLock = null;

  /**
   * Receives the broadcast from the notification's Stop action; stopping the service triggers
   * onDestroy.
   */
  public static final class StopReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
      context.stopService(new Intent(context, ProxyService.class));
    }
  }
  @Override
  public int onStartCommand(Intent intent, int flags, final int startId) {

    // mediaName titles the notification; the other three extras are handed to the proxy.
    String mediaName = intent.getStringExtra("mediaName");
    String mediaUrl = intent.getStringExtra("mediaUrl");
    String headers = intent.getStringExtra("headers");
    String userAgent = intent.getStringExtra("userAgent");

    // The action matches the one added to intentFilter below, so the Stop button reaches
    // stopReceiver.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".receiver.proxyService"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "proxyService")
        .setTicker(getString(R.string.proxyService_Ticker))
        .setContentTitle(mediaName)
        .setContentText(getString(R.string.proxyService_ContentText))
        .setSmallIcon(R.drawable.baseline_merge_type_24)
        .addAction(R.drawable.baseline_merge_type_24, getString(R.string.proxyService_Stop), pendingIntent)
        .setWhen(System.currentTimeMillis())
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

    Notification notification;

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

      NotificationManager mNotificationManager =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel notificationChannel = NewerApis.proxyServiceChannel();
      mNotificationManager.createNotificationChannel(notificationChannel);

      notification = builder.build();
    } else {
      notification = builder.build();
    }

    // FLAG_NO_CLEAR keeps the user from swiping the notification away while the proxy runs.
    notification.flags |= notification.FLAG_NO_CLEAR;

    // Notification ID 6 keeps this notification apart from those of the sibling services.
    startForeground(6, notification);

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(getPackageName() + ".receiver.proxyService");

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
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myApp:proxyServiceWakeLock");
    wakeLock.setReferenceCounted(true);
    // The 24-hour timeout lets the wake lock expire even if onDestroy never runs. Reference
    // counting means each acquire needs its own release.
    wakeLock.acquire(24 * 60 * 60 * 1000L);

    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "proxyServiceWifiLock");
    wifiLock.setReferenceCounted(true);
    // The Wi-Fi lock has no timeout; it lasts until the next start command or onDestroy.
    wifiLock.acquire();

    // The extras are passed through unchecked; a start command without mediaUrl passes null. A
    // repeated start command, e.g. for another URL, stops the running proxy before it starts another.
    if (proxyServer != null) proxyServer.stop();
    proxyServer = new MediaProxyServer(this, mediaUrl, headers, userAgent);
    proxyServer.start();

    // Sent on every start command, after the proxy has been started.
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

    // The null check covers a destroy that comes before any start command has created a proxy.
    if (proxyServer != null) {
      proxyServer.stop();
      proxyServer = null;
    }

    if (wifiLock.isHeld()) wifiLock.release();
    if (wakeLock.isHeld()) wakeLock.release();

    // Uses the same receiver instance that onStartCommand registered.
    unregisterReceiver(stopReceiver);

    stopForeground(true);
  }

}
