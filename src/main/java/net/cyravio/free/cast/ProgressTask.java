/*
 * Each second, turns the service's progress counters into a percentage and reposts it in the
 * foreground notification and a "downloading" broadcast.
 */
package net.cyravio.free.cast;

import android.app.Notification;

import java.text.DecimalFormat;
import java.util.TimerTask;

import net.cyravio.free.R;

public final class ProgressTask extends TimerTask {
    public final HlsRecordService service; // Dış sınıf örneği (HlsRecordService)

    public ProgressTask(HlsRecordService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Nothing is shown until the playlist has been read.
        if (service.progress[1] == 0) return;
        // For example, 3 saved of 8 known gives 37.5, shown as " %37.50". progress[1] grows with
        // each playlist read, so the percentage can fall.
        double totalSize = (double) (service.progress[0] * 100) / service.progress[1];

        /* Durum çubuğu bildirimi güncelle */
        String downloadPercent = " %" + new DecimalFormat("#0.00").format(totalSize);
        String recordDetail = service.getString(R.string.recordservice_ContentText) + downloadPercent + " " + service.getString(R.string.recordservice_Complete);
        service.notificationBuilder.setContentTitle(HlsRecordService.recordName);
        service.notificationBuilder.setContentText(recordDetail);
        service.notification = service.notificationBuilder.build();
        service.notification.flags |= Notification.FLAG_NO_CLEAR;
        // Id 4 matches the service's foreground notification, so this replaces it.
        service.startForeground(4, service.notification);

        /* HlsRecordService durum mesajı gönder */
        service.broadcastStatus(HlsRecordService.recordName, recordDetail, "downloading");

    }
}
