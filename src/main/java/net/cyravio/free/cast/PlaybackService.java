/*
 * Keeps one HLS proxy alive in the foreground. onStartCommand reads the name, URL, headers and
 * User-Agent extras, posts a notification whose Stop action broadcasts to StopReceiver, takes wake
 * and Wi-Fi locks and starts the HlsProxyServer. onDestroy stops the server, releases the locks,
 * unregisters the receiver and drops the notification.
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

import app.proxy.HlsProxyServer;

/**
 * Foreground service that runs an HlsProxyServer (port 3491) for one HLS URL with its headers and
 * User-Agent, holding wake and Wi-Fi locks. The server serves the playlist as one stream.mpeg.
 */
public class PlaybackService extends Service {

  /**
   * Set by HlsProxyServer for the stream it serves, in seconds: the playlist's total duration (-1
   * for a live playlist) and the position the stream starts at.
   */
  public static double streamDuration = 0;
  public static double streamPosition = 0;

  /**
   * Created with the service, so onDestroy unregisters the same instance that onStartCommand
   * registered.
   */
  public final StopReceiver stopReceiver = new StopReceiver();
  public HlsProxyServer proxyServer = null;
  public PowerManager.WakeLock wakeLock = null;
  public WifiManager.WifiLock wifiLock = null;

  /**
   * Static, so it holds no service reference; it stops the service through the delivering context,
   * which leads to onDestroy.
   */
  public static final class StopReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
      context.stopService(new Intent(context, PlaybackService.class));
    }
  }
  @Override
  public int onStartCommand(Intent intent, int flags, final int startId) {

    // Extras are read unchecked; a missing one is null here and reaches the notification or the
    // proxy as null.
    String mediaName = intent.getStringExtra("mediaName");
    String mediaUrl = intent.getStringExtra("mediaUrl");
    String headers = intent.getStringExtra("headers");
    String userAgent = intent.getStringExtra("userAgent");

    // The broadcast carries only the action built from the package name; the filter below uses the
    // same string, so the two must stay equal.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".receiver.playbackService"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "playbackService")
        .setTicker(getString(R.string.proxyService_Ticker))
        .setContentTitle(mediaName)
        .setContentText(getString(R.string.proxyService_ContentText))
        .setSmallIcon(R.drawable.baseline_merge_type_24)
        .addAction(R.drawable.baseline_merge_type_24, getString(R.string.proxyService_Stop), pendingIntent)
        .setWhen(System.currentTimeMillis())
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

    // Notification channels exist from Android 8 on; the channel created here must carry the
    // "playbackService" id the builder names.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      NotificationManager mNotificationManager =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel notificationChannel = NewerApis.playbackServiceChannel();
      mNotificationManager.createNotificationChannel(notificationChannel);
    }
    Notification notification = builder.build();

    // FLAG_NO_CLEAR keeps the notification from being swiped away, so its Stop action stays
    // reachable.
    notification.flags |= Notification.FLAG_NO_CLEAR;

    startForeground(7, notification);

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(getPackageName() + ".receiver.playbackService");

    // Android 13 added export flags for runtime receivers, so that version registers through
    // NewerApis.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
      NewerApis.registerReceiver(this, stopReceiver, intentFilter);
    } else {
      registerReceiver(stopReceiver, intentFilter);
    }
    PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myApp:playbackServiceWakeLock");
    wakeLock.setReferenceCounted(true);
    // The partial wake lock keeps the CPU running with the screen off; it times out after 24 * 60
    // * 60 * 1000 = 86,400,000 ms even if the service lives on.
    wakeLock.acquire(24 * 60 * 60 * 1000L);

    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    // The high-performance Wi-Fi lock keeps the radio out of power saving while the proxy streams.
    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "playbackServiceWifiLock");
    wifiLock.setReferenceCounted(true);
    wifiLock.acquire();

    proxyServer = new HlsProxyServer(this, mediaUrl, headers, userAgent, null);
    proxyServer.start();

    sendBroadcast(new Intent().setAction(getPackageName() + ".receiver.batteryOptimizationDialog"));

    // START_NOT_STICKY: a killed process does not recreate the service, so the extras read above
    // never come from a null intent.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (proxyServer != null) {
      proxyServer.stop();
      proxyServer = null;
    }

    // The isHeld checks avoid releasing a wake lock that has already timed out, since a
    // reference-counted release of an unheld lock throws.
    if (wifiLock.isHeld()) wifiLock.release();
    if (wakeLock.isHeld()) wakeLock.release();

    unregisterReceiver(stopReceiver);

    // true also removes the notification.
    stopForeground(true);
  }

}
