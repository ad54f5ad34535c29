/*
 * Downloads or records a media URL into a new folder, named by a timestamp, under a "Records"
 * storage directory. It keeps a foreground notification and wake lock alive while a
 * RecordDownloadTask thread, handed this service, does the work. A Timer ticking once per second
 * reads the public fields progress, positionText, durationText and playlistFile, which this class
 * never assigns beyond their defaults. Each tick refreshes the notification, broadcasts a
 * downloadStatus, and reports to the static recordReceiver. onDestroy cancels FFmpeg and the
 * timer, then either deletes the folder or keeps it with a thumbnail. It also clears the record
 * prefs, unregisters the stop receiver, sends code 0 and releases the wake lock.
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

import com.arthenica.mobileffmpeg.FFmpeg;

import ext.media.video.image.thumb.util.AppUtils;

import lib.player.core.task.RecordDownloadTask;
import lib.player.core.util.MediaPlaybackStarter;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import net.cyravio.free.R;

public class FileDownloadService extends Service {

    public String mediaNo;
    /**
     * Static, so every instance shares it. Overwritten from the MediaName extra on each start.
     */
    public static String mediaName="";
    public String mediaUrl;
    public String headers;
    public String userAgent;
    /**
     * progress[0] is shown as the amount done and progress[1] as the total, both through
     * formatSize. A negative total is treated as unknown.
     */
    public final long[] progress = new long[2];
    public File playlistFile;
    /**
     * Static; reset to the app_name string on each start.
     */
    static public String appName="";
    public Notification notification;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Static. The timer sends it 100 or 99 with the playlist path, and onDestroy sends it 0 with a
     * null bundle.
     */
    public static ResultReceiver recordReceiver=null;
    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.stopService(new Intent(context, FileDownloadService.class));
        }
    };
    /**
     * Read by onDestroy to decide whether the record folder is kept. stopped is set to true only
     * in onDestroy.
     */
    public boolean started=false;
    public boolean stopped=false;
    public boolean thumbSaved=false;
    public boolean finished=false;
    /**
     * Time strings read by timeToSeconds. An empty positionText switches the timer to byte-based
     * progress, and an empty or "00:00:00" duration counts as unknown.
     */
    public String durationText="";
    public String positionText="";
    /**
     * Stays "" until a start reaches storage, and may end up holding "error".
     */
    public String recordPath="";
    public SharedPreferences prefs = null;
    /**
     * Created with the service and scheduled at most once. onDestroy cancels it and sets it to
     * null.
     */
    public Timer timer =new Timer();
    public PowerManager.WakeLock wakeLock = null;

    /**
     * Broadcasts the package-qualified downloadStatus action. Status is "starting", "downloading"
     * or "stopped" in this class.
     */
    public final void sendStatus(String mediaName, String description, String status)
    {
        Intent intent = new Intent();
        intent.setAction(getPackageName()+".receiver.downloadStatus");
        intent.putExtra("MediaName", mediaName);
        intent.putExtra("Description", description);
        intent.putExtra("Status", status);
        sendBroadcast(intent);
    }

    public FileDownloadService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null)
        {
            prefs = getSharedPreferences("DB", MODE_PRIVATE);

            // Whole seconds since the epoch name the record folder; for example, 12,345 ms gives
            // "12".
            long milliSeconds = System.currentTimeMillis();
            long nowTimestamp = milliSeconds/1000;

            mediaNo= intent.getStringExtra("MediaNo");
            mediaName = intent.getStringExtra("MediaName");
            mediaUrl = intent.getStringExtra("MediaUrl");
            headers = intent.getStringExtra("Headers");
            userAgent = intent.getStringExtra("UserAgent");
            recordReceiver = intent.getParcelableExtra("RecordReceiver");

            appName=getString(R.string.app_name);

            Toast.makeText(this, getString(R.string.downloadservice_DownloadStarting),Toast.LENGTH_LONG).show();

            sendStatus(mediaName,getString(R.string.app_name),"starting");

            // Matches the filter registered at the end of the method, so tapping the notification
            // stops the service.
            Intent notificationIntent = new Intent(getPackageName()+".receiver.FileDownloadServiceStop");
            PendingIntent stopIntent = PendingIntent.getBroadcast(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder = new NotificationCompat.Builder(this, "FileDownloadService")
                    .setTicker(getString(R.string.downloadservice_Ticker))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(mediaName+" "+getString(R.string.downloadservice_ContentText))
                    .setSmallIcon(R.drawable.baseline_get_app_white_24)
                    .setAutoCancel(true)
                    .setContentIntent(stopIntent)
                    .setGroupSummary(true)
                    .setWhen(System.currentTimeMillis());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager =
                        (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                if(notificationManager != null) {
                    NotificationChannel channel =
                            new NotificationChannel("FileDownloadService", "File Download Service",
                                    NotificationManager.IMPORTANCE_MIN);
                    notificationManager.createNotificationChannel(channel);
                }
            }
            notification = notificationBuilder.build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Id 3 is reused by every timer tick, so each startForeground call replaces this
            // notification in place.
            startForeground(3, notification);

            PowerManager powerManager = (PowerManager) this.getSystemService( Context.POWER_SERVICE);
            if(powerManager!=null)
            {
                if(wakeLock!=null) if(wakeLock.isHeld()) wakeLock.release();
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp:FileDownloadServiceWakeLock");
                // 86,400,000 ms, which is 24 hours, caps how long the lock can be held if
                // onDestroy never runs.
                wakeLock.acquire(1000 * 60 * 60 * 24 );
            }

            // Each helper returns "error" on failure. Any failure in this chain stops the service,
            // but only missing storage shows a toast.
            String storageDir = MediaPlaybackStarter.getStorageDir(this);
            if(!storageDir.equals("error"))
            {
                String recordsDir = MediaPlaybackStarter.createSubDir(storageDir,"Records");
                if(!recordsDir.equals("error"))
                {
                    recordPath = MediaPlaybackStarter.createSubDir(recordsDir,String.valueOf(nowTimestamp));

                    if(!recordPath.equals("error")){
                        // The task receives the storage root and this service, through which it
                        // can reach the shared fields.
                        new Thread(new RecordDownloadTask(this,storageDir)).start();

                        // The first tick comes after 1 s and then every 1 s on the Timer thread.
                        // Nothing happens until progress[0] is above zero.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if(progress[0]>0) {
                                    String contentTitle="", contentText="";
                                    double progressFinal = 0;

                                    // Time-based branch. With a known duration, the percentage is
                                    // position over duration, and the size shown is the total
                                    // scaled by the same ratio. For example, 60 s of 240 s with a
                                    // total of 8,000,000 gives 2,000,000 and 25.00%.
                                    if(!positionText.equals(""))
                                    {
                                        contentTitle = mediaName + " " + getString(R.string.downloadservice_ContentText);

                                        if( ! durationText.equals("") &&  ! durationText.equals("00:00:00")) {
                                            int curSeconds=MediaPlaybackStarter.timeToSeconds(positionText); //Seconds
                                            int durSeconds=MediaPlaybackStarter.timeToSeconds(durationText); //Seconds

                                            progressFinal = ((double) curSeconds * 100) / ((double) durSeconds);
                                            String sizeText = MediaPlaybackStarter.formatSize( (progress[1] * curSeconds / durSeconds) );
                                            sizeText = sizeText +
                                                    " / "+MediaPlaybackStarter.formatSize(progress[1]) + " - %" + new DecimalFormat("#0.00").format(progressFinal) +
                                                    " " + getString(R.string.downloadservice_Complete);
                                            contentText = sizeText;
                                        }else {
                                            // With no usable duration, progressFinal is the
                                            // positive progress[0], so the receiver is sent 100.
                                            progressFinal = (double) progress[0];
                                            contentText = positionText + " " +getString(R.string.downloadservice_Complete);
                                        }
                                    }else {
                                        // Byte-based branch. For example, 5,242,880 of 10,485,760
                                        // shows 50.00%. With a negative total, progressFinal stays
                                        // at or below zero until progress[0] exceeds 2097152, so
                                        // the receiver gets 99 until then.
                                        if(progress[1]>=0){
                                            progressFinal = ((double) progress[0] * 100) / ((double) progress[1]);
                                            contentTitle = mediaName + " " + getString(R.string.downloadservice_ContentText);
                                            contentText = MediaPlaybackStarter.formatSize(progress[0]) +" / "+ MediaPlaybackStarter.formatSize(progress[1]) + " - %" + new DecimalFormat("#0.00").format(progressFinal) +
                                                    " " + getString(R.string.downloadservice_Complete);
                                        }else {
                                            progressFinal = (double) (progress[0]-2097152);
                                            contentTitle = mediaName + " " + getString(R.string.downloadservice_ContentText);
                                            contentText = MediaPlaybackStarter.formatSize(progress[0]) + " " + getString(R.string.downloadservice_Complete);
                                        }
                                    }

                                    notificationBuilder.setContentTitle(contentTitle);
                                    notificationBuilder.setContentText(contentText);
                                    notification = notificationBuilder.build();
                                    notification.flags |= Notification.FLAG_NO_CLEAR;
                                    // Rebuilding the notification and calling startForeground
                                    // again with the same id updates the visible notice.
                                    startForeground(3, notification);

                                    sendStatus(contentTitle,contentText,"downloading");

                                    // Reports only once playlistFile is set. Code 100 means
                                    // progressFinal is positive; otherwise 99 is sent. The bundle
                                    // always carries the absolute playlist path.
                                    if(recordReceiver!=null){
                                        if(playlistFile!=null) {
                                            Bundle status = new Bundle();
                                            status.putString("PlaylistFile", playlistFile.getAbsolutePath());

                                            if (progressFinal > 0)
                                                recordReceiver.send(100, status);
                                            else recordReceiver.send(99, status);
                                        }
                                    }
                                }
                            }
                        }, 1000, 1000);
                    }else{
                        // A failure to create the timestamp folder stops the service; the stop
                        // receiver below is still registered.
                        stopService(new Intent(FileDownloadService.this,FileDownloadService.class));
                    }
                }else{
                    stopService(new Intent(FileDownloadService.this,FileDownloadService.class));
                }
            }else{
                Toast.makeText(this,getString(R.string.downloadservice_NoSdCard),Toast.LENGTH_LONG).show();
                stopService(new Intent(FileDownloadService.this,FileDownloadService.class));
            }

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getPackageName()+".receiver.FileDownloadServiceStop");
            // Registered on every start with a non-null intent, including the failure paths above.
            registerReceiver(stopReceiver, intentFilter);
        }
        // A killed service is not recreated unless start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called even if no FFmpeg run is active.
        FFmpeg.cancel();
        stopped=true;

        // Cancelling the timer first means no tick can update the notification after teardown.
        if(timer!=null) {
            timer.cancel();
            timer =null;
        }

        sendStatus(mediaName,getString(R.string.app_name),"stopped");

        // The folder is deleted only when the task never started and either nothing was counted or
        // the total is known. For example, started false with {0, -1} deletes it, while
        // {3,000,000, -1} keeps it, and started true always keeps it.
        if(!started && (progress[0] <=0 || progress[1] >=0)){
            MediaPlaybackStarter.deleteDir(recordPath);
        }else {
            // A thumbnail is made from the playlist only if thumb.jpg is missing, and thumbSaved
            // stops a second attempt.
            if(!thumbSaved){
                File thumb = new File(recordPath+"/thumb.jpg");
                if(!thumb.exists()) {
                    AppUtils.createVideoThumbnail(playlistFile.getAbsolutePath(),thumb.getAbsolutePath());
                }
                thumbSaved=true;
            }
            Toast.makeText(FileDownloadService.this, getString(R.string.downloadservice_DownloadComplete),Toast.LENGTH_LONG).show();
        }

        // prefs stays null when no start with an intent happened. Otherwise the three record keys
        // are blanked.
        if(prefs!=null) {
            SharedPreferences.Editor edt = prefs.edit();
            edt.putString("RecordMediaPath","");
            edt.putString("RecordMediaNo","");
            edt.putString("RecordMediaUrl","");
            edt.apply();
        }

        // unregisterReceiver throws when the receiver was never registered, so that failure is
        // caught.
        try {
            unregisterReceiver(stopReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Code 0 with no bundle tells the receiver the service has ended.
        if(recordReceiver!=null) recordReceiver.send(0, null);

        if(wakeLock!=null) if(wakeLock.isHeld()) wakeLock.release();

        // Passing true also removes the notification.
        stopForeground(true);
    }
}
