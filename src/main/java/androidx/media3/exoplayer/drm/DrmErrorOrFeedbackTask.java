package androidx.media3.exoplayer.drm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.HashMap;

import net.cyravio.free.R;

import app.proxy.AppUtils;
import app.proxy.HttpUtils;

/**
 * Runnable that posts the rating dialog's feedback; first is the preferences, second a Context and
 * payload the message.
 */
public final class DrmErrorOrFeedbackTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Serializable payload;

    public DrmErrorOrFeedbackTask(Object obj, Object obj2, Serializable serializable, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.payload = serializable;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                // Posts the feedback message together with the stored device details.
                HashMap hashMap = new HashMap();
                SharedPreferences sharedPreferences = (SharedPreferences) this.first;
                // Missing preferences fall back to 0, an empty hash and a true status, so the post
                // is still sent before any device is stored.
                hashMap.put("deviceId", String.valueOf(sharedPreferences.getLong("deviceId", 0)));
                hashMap.put("deviceHash", sharedPreferences.getString("deviceHash", ""));
                hashMap.put("deviceStatus", String.valueOf(sharedPreferences.getBoolean("deviceStatus", true)));
                Context context = (Context) this.second;
                hashMap.put("token", AppUtils.getToken(context));
                hashMap.put("userId", AppUtils.getUserId(context));
                hashMap.put("email", "RateMe Form");
                hashMap.put("message", (String) this.payload);
                HttpUtils.request("https://apps." + context.getString(R.string.app_host) + "/" + context.getPackageName() + "/6.0.0/feedback.php", hashMap, null, null);
                return;
        }
    }
}
