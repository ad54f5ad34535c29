package androidx.media3.exoplayer.drm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.HashMap;

import net.cyravio.free.R;

import app.proxy.AppUtils;
import app.proxy.HttpUtils;

/**
 * Runnable that posts the rating dialog's feedback message.
 */
public final class FeedbackPostTask implements Runnable {
    /**
     * Stored but never distinguished: the switch has only a default branch, so every value takes
     * the same path.
     */
    public final int kind;
    /**
     * Must be a SharedPreferences at run time; it is read, never written.
     */
    public final Object preferences;
    public final Object context;
    /**
     * Must be a String at run time despite the Serializable field type.
     */
    public final Serializable message;

    public FeedbackPostTask(Object preferences, Object context, Serializable message, int kind) {
        this.kind = kind;
        this.preferences = preferences;
        this.context = context;
        this.message = message;
    }

    @Override
    public final void run() {
        // The constructor only stores its arguments, so wrong argument types fail here with
        // ClassCastException rather than when the task is built.
        switch (this.kind) {
            default:
                // Posts the feedback message together with the stored device details.
                HashMap hashMap = new HashMap();
                SharedPreferences sharedPreferences = (SharedPreferences) this.preferences;
                // A missing deviceId is sent as "0" and a missing deviceStatus as "true".
                hashMap.put("deviceId", String.valueOf(sharedPreferences.getLong("deviceId", 0)));
                hashMap.put("deviceHash", sharedPreferences.getString("deviceHash", ""));
                hashMap.put("deviceStatus", String.valueOf(sharedPreferences.getBoolean("deviceStatus", true)));
                Context context = (Context) this.context;
                // Token and user id both come from AppUtils with the same context.
                hashMap.put("token", AppUtils.getToken(context));
                hashMap.put("userId", AppUtils.getUserId(context));
                // The email slot holds a fixed label, not an address supplied by the user.
                hashMap.put("email", "RateMe Form");
                hashMap.put("message", (String) this.message);
                // The URL is built from the app_host string resource and the package name. Both
                // trailing arguments are null, and run returns right after the call, so any
                // response handling is left to HttpUtils.
                HttpUtils.request("https://apps." + context.getString(R.string.app_host) + "/" + context.getPackageName() + "/6.0.0/feedback.php", hashMap, null, null);
                return;
        }
    }
}
