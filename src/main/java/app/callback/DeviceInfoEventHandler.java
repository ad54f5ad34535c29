/*
 * Socket listener that answers events on host.analyticsSocket, with the action fixed by mode. Mode
 * 0 fetches a geolocation lookup over HTTP and emits it as "ip2Location". Any other mode builds a
 * device registration record from preferences, build properties, locale, clock and package data
 * and emits it as "deviceRegister". Both branches swallow every exception, so any failure means
 * nothing is emitted. The registration fields match those StartupTask sends, but here numbers and
 * booleans keep their JSON types instead of being sent as strings.
 */
package app.callback;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

import net.cyravio.free.ui.MainActivity;

import org.json.JSONObject;

import io.socket.emitter.Emitter;
import app.proxy.AppUtils;
import app.proxy.HttpUtils;
import app.proxy.MediaUtils;

public final class DeviceInfoEventHandler implements Emitter.Listener {
    public final int mode;
    public final MainActivity host;

    public DeviceInfoEventHandler(MainActivity host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public void call(Object[] args) {
        switch (mode) {
            case 0: {
                try {
                    JSONObject data = new JSONObject();
                    // The request carries the host's user agent. If it fails in a way that throws,
                    // the catch below drops the emit.
                    String response = HttpUtils.request("https://api.ip2location.com/v2/?key=demo&lang=en&package=WS24&addon=continent,country,region,city,geotargeting,country_groupings,time_zone_info", null, null, MediaUtils.getUserAgent(host, host.preferences));
                    // Any body without "country_code" is replaced by the literal "error", so the
                    // receiver gets a single failure value instead of arbitrary text.
                    if (!response.contains("country_code")) {
                        response = "error";
                    }
                    data.put("response", response);
                    host.analyticsSocket.emit("ip2Location", data);
                } catch (Exception ignored) {
                }
            } break;
            default: {
                Log.i("export", "EVENT_CONNECT");
                try {
                    // JSONObject.put with a null value removes the key, so replacing a null with
                    // "" keeps the field in the payload.
                    String deviceManufacturer = Build.MANUFACTURER;
                    if (deviceManufacturer == null) {
                        deviceManufacturer = "";
                    }
                    String deviceModel = Build.MODEL;
                    if (deviceModel == null) {
                        deviceModel = "";
                    }
                    JSONObject data = new JSONObject();
                    // Unset preferences fall back to deviceId 0, an empty hash and a status of
                    // true.
                    data.put("deviceId", host.preferences.getLong("deviceId", 0));
                    data.put("deviceHash", host.preferences.getString("deviceHash", ""));
                    data.put("deviceStatus", host.preferences.getBoolean("deviceStatus", true));
                    data.put("token", AppUtils.getToken(host));
                    data.put("userId", AppUtils.getUserId(host));
                    data.put("deviceManufacturer", deviceManufacturer);
                    data.put("deviceModel", deviceModel);
                    data.put("osLanguage", Locale.getDefault().toString());
                    data.put("osVersionCode", Build.VERSION.SDK_INT);
                    data.put("osVersionName", Build.VERSION.RELEASE);
                    // Converts to whole seconds by integer division. For example, 1234567 ms
                    // becomes 1234.
                    data.put("time", System.currentTimeMillis() / 1000);
                    data.put("timeZone", AppUtils.getTimeZone());
                    String appName = "";
                    try {
                        // If the label lookup fails, appName stays "" and the registration is
                        // still sent.
                        PackageManager pm = host.getPackageManager();
                        ApplicationInfo applicationInfo = pm.getApplicationInfo(host.getPackageName(), 0);
                        appName = pm.getApplicationLabel(applicationInfo).toString();
                    } catch (Exception ignored) {
                    }
                    data.put("appName", appName);
                    data.put("packageName", host.getPackageName());
                    // The version values are constants in the code and are not read from the
                    // package.
                    data.put("versionCode", 20);
                    data.put("versionName", "6.0.0");
                    host.analyticsSocket.emit("deviceRegister", data);
                } catch (Exception ignored) {
                }
            }
        }
    }
}
