/*
 * Background job that sends a device record to the init.php endpoint and hands the response to
 * MainThreadTask on the UI thread. The endpoint address is built from the "apps." subdomain of
 * app_host, the package name and the version "6.0.0". The ids, hash and status come from the
 * constructor, and the other fields come from build properties, locale, clock and package manager.
 * The request itself runs on whatever thread runs this task; only the result handling is posted to
 * the UI thread.
 */
package app.callback;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;

import net.cyravio.free.R;
import net.cyravio.free.ui.StartupActivity;

import app.proxy.AppUtils;
import app.proxy.HttpUtils;

public final class StartupTask implements Runnable {
    public final StartupActivity activity;
    public final long deviceId;
    public final String deviceHash;
    public final boolean deviceStatus;

    public StartupTask(StartupActivity activity, long deviceId, String deviceHash, boolean deviceStatus) {
        this.activity = activity;
        this.deviceId = deviceId;
        this.deviceHash = deviceHash;
        this.deviceStatus = deviceStatus;
    }
    
    @Override
    public void run() {
        // Every value is a string, so numbers and booleans go through String.valueOf. For example,
        // a deviceStatus of true is sent as "true".
        HashMap<String, String> data = new HashMap<>();
        data.put("deviceId", String.valueOf(deviceId));
        data.put("deviceHash", deviceHash);
        data.put("deviceStatus", String.valueOf(deviceStatus));
        data.put("token", AppUtils.getToken(activity));
        data.put("userId", AppUtils.getUserId(activity));
        // A missing manufacturer or model is sent as an empty string.
        String deviceManufacturer = Build.MANUFACTURER;
        if (deviceManufacturer == null) {
            deviceManufacturer = "";
        }
        String deviceModel = Build.MODEL;
        if (deviceModel == null) {
            deviceModel = "";
        }
        data.put("deviceManufacturer", deviceManufacturer);
        data.put("deviceModel", deviceModel);
        data.put("osLanguage", Locale.getDefault().toString());
        data.put("osVersionCode", String.valueOf(Build.VERSION.SDK_INT));
        data.put("osVersionName", Build.VERSION.RELEASE);
        // Whole seconds by integer division. For example, 1234567 ms becomes "1234".
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        data.put("timeZone", AppUtils.getTimeZone());
        String appName = "";
        try {
            PackageManager pm = activity.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(activity.getPackageName(), 0);
            // If the label lookup fails, appName stays "" and the request still goes out.
            appName = pm.getApplicationLabel(applicationInfo).toString();
        } catch (Exception ignored) {
        }
        data.put("appName", appName);
        data.put("packageName", activity.getPackageName());
        data.put("versionCode", String.valueOf(20));
        data.put("versionName", "6.0.0");
        String response = HttpUtils.request("https://apps." + activity.getString(R.string.app_host) + "/" + activity.getPackageName() + "/6.0.0/init.php", data, null, null);
        // The raw response is passed on unchecked, together with the activity.
        activity.runOnUiThread(new androidx.core.content.res.MainThreadTask(13, activity, response));
    }
}
