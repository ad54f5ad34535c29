/*
 * Runs a foreground service that serves files through a WebServer on port 3489 rooted at "/",
 * without starting FFmpeg. It first stops FFmpegTranscodeService, which builds its server on the
 * same port, and it holds wake and Wi-Fi locks while running. The notification's tap sends a stop
 * broadcast, and onDestroy stops the server, unregisters the receiver, releases both locks and
 * drops the foreground state.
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
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import lib.player.core.util.WebServer;

import net.cyravio.free.R;

public class LocalMediaService extends Service {

    /**
     * Replaced on every start; any previous instance is stopped first.
     */
    public WebServer server;
    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.stopService(new Intent(context,LocalMediaService.class));
        }
    };
    /**
     * Released before being recreated, so repeated starts hold one lock of each kind.
     */
    public PowerManager.WakeLock wakeLock = null;
    public WifiManager.WifiLock wifiLock = null;

    public LocalMediaService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null)
        {
            // Frees the shared port by stopping the transcode service and its server.
            stopService(new Intent(this,FFmpegTranscodeService.class));

            // Matches the filter registered below, so tapping the notification stops this service.
            Intent notificationIntent = new Intent(getPackageName()+".receiver.LocalMediaServiceStop");
            PendingIntent stopIntent = PendingIntent.getBroadcast(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "LocalMediaService")
                    .setTicker(getString(R.string.webservice_Ticker))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.webservice_ContentText))
                    .setSmallIcon(R.drawable.baseline_folder_white_24)
                    .setAutoCancel(true)
                    .setContentIntent(stopIntent)
                    .setGroupSummary(true)
                    .setWhen(System.currentTimeMillis());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager =
                        (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                if(notificationManager != null) {
                    NotificationChannel channel =
                            new NotificationChannel("LocalMediaService", "Local Media Service",
                                    NotificationManager.IMPORTANCE_MIN);
                    notificationManager.createNotificationChannel(channel);
                }
            }
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Id 5 keeps this notice separate from those of the download and transcode services.
            startForeground(5, notification);

            Intent showDialogIntent = new Intent();
            showDialogIntent.setAction(getPackageName()+".receiver.showDialog");
            sendBroadcast(showDialogIntent);

            PowerManager powerManager = (PowerManager) this.getSystemService( Context.POWER_SERVICE);
            if(powerManager!=null)
            {
                if(wakeLock!=null) if(wakeLock.isHeld()) wakeLock.release();
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp:LocalMediaServiceWakeLock");
                // The lock expires after 24 hours (86,400,000 ms) even if onDestroy never runs.
                wakeLock.acquire(1000 * 60 * 60 * 24 );
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService( Context.WIFI_SERVICE);
            if(wifiManager!=null){
                if(wifiLock!=null) if(wifiLock.isHeld()) wifiLock.release();
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF , "LocalMediaServiceWifiLock");
                wifiLock.acquire();
                // The single acquire is balanced by the single release in onDestroy or on the next
                // start.
                wifiLock.setReferenceCounted(true);
            }

            if(server!=null) server.stopServer();
            server = new WebServer(this, 3489,"/");
            server.daemon = true;
            new Thread(server).start();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getPackageName()+".receiver.LocalMediaServiceStop");
            registerReceiver(stopReceiver, intentFilter);
        }
        // The service is not recreated after being killed unless start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(server!=null) {
            server.stopServer();
            server=null;
        }

        // unregisterReceiver throws when the receiver was never registered, as after a null-intent
        // start, so the failure is caught.
        try {
            unregisterReceiver(stopReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(wifiLock!=null) if(wifiLock.isHeld()) wifiLock.release();
        if(wakeLock!=null) if(wakeLock.isHeld()) wakeLock.release();

        stopForeground(true);
    }
}
