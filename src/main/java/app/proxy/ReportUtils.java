/*
 * Sends a report on a new background thread through LaunchTask, passing mode 1.
 */
package app.proxy;

import android.content.Context;
import android.content.SharedPreferences;

import app.callback.LaunchTask;

public final class ReportUtils {
    public static void sendReport(final Context context, final String code, final String message, final String info) {
        SharedPreferences prefs = context.getSharedPreferences("DB", 0);
        final String reportServer = prefs.getString("reportServerUrl", "");
        // Nothing is sent when no report server URL is stored or when the network is unavailable.
        if (!reportServer.isEmpty() && AppUtils.isNetworkAvailable(context)) {
            new Thread(new LaunchTask(prefs, context, code, message, info, reportServer, 1)).start();
        }
    }
}
