package player.app.main.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.net.URL;

import net.cyravio.free.R;
import net.cyravio.free.ui.StartupActivity;

import app.proxy.ReportUtils;

/** Shows a push message as a notification. */
public final class MessageNotifier {

    /**
     * Posts the message and its tap under its id, so a message with the same id replaces the
     * earlier one. A tap opens the app for "startApp", otherwise the uri. The icon is fetched
     * from iconUrl, so this runs off the main thread. A receipt is reported when receivedReport
     * is set; with openedReport, StartupActivity reports the opening when the tap opens the app.
     * A tap on a uri opens another app, which the program does not see, so that opening goes
     * unreported.
     */
    public static void showNotification(Context context, String id, String ticker, String iconUrl, String title, String text, boolean noClear, boolean sound, boolean vibration, boolean openedReport, boolean receivedReport, String uri) {
        Intent intent = "startApp".equals(uri) || uri == null || uri.isEmpty() ? new Intent(context, StartupActivity.class) : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (openedReport) intent.putExtra("openedReport", id);
        int notificationId = id == null ? 0 : id.hashCode();
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "messagingService")
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setDefaults((sound ? Notification.DEFAULT_SOUND : 0) | (vibration ? Notification.DEFAULT_VIBRATE : 0))
                .setWhen(System.currentTimeMillis());
        if (iconUrl != null && !iconUrl.isEmpty()) {
            try (InputStream input = new URL(iconUrl).openStream()) {
                builder.setLargeIcon(BitmapFactory.decodeStream(input));
            } catch (Exception ignored) {
            }
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("messagingService", "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification notification = builder.build();
        if (noClear) notification.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(notificationId, notification);
        if (receivedReport) ReportUtils.sendReport(context, id, "received", "notification");
    }
}
