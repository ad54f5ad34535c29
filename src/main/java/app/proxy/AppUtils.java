/*
 * Static helpers the rest of the code calls for device and app facts. They read the token and
 * install id from the "DB" preferences and give the time zone, an MD5 key, and battery, service
 * and network checks. They also build a plain dialog and write a video thumbnail. None holds state
 * of its own; the id and token live in the preferences.
 */
package app.proxy;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.TimeZone;
import java.util.UUID;

public final class AppUtils {

    /** The push token that MessagingService stores under "firebaseToken"; "" before the first one. */
    public static String getToken(Context context) {
        return context.getSharedPreferences("DB", Context.MODE_PRIVATE).getString("firebaseToken", "");
    }

    /** A random id made on first use and kept in the "DB" preferences, so it stays per install. */
    public static String getUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
        // A missing value and a stored empty one both count as absent and get a new id.
        String userId = prefs.getString("userId", "");
        if (userId.isEmpty()) {
            userId = UUID.randomUUID().toString();
            // apply writes in the background, and the new id is returned at once either way.
            prefs.edit().putString("userId", userId).apply();
        }
        return userId;
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /** MD5 of the text as 32 lowercase hex digits: a stable key for preferences, file names and ids. */
    public static String hash(String text) {
        try {
            // String.valueOf turns null into "null", so a null text hashes the same as that word.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes("UTF-8"));
            // Signum 1 keeps the number positive and %032x pads leading zeros, so a digest
            // starting with byte 0x0a still gives 32 digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // The fallback is a decimal hashCode, possibly negative, not 32 hex digits.
            return String.valueOf(String.valueOf(text).hashCode());
        }
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        // Before Android M there is no battery optimisation to ignore, so this returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        // On Android O and later this lists only the app's own services, so only those can be
        // found.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Services are matched by their full class name.
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No manager and no active network both give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A message dialog; a null button text leaves that button out. */
    public static void showDialog(Context context, String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        if (positiveText != null) builder.setPositiveButton(positiveText, positiveListener);
        if (negativeText != null) builder.setNegativeButton(negativeText, negativeListener);
        builder.show();
    }

    /** Writes a JPEG frame of the video at source to target; false when no frame could be taken. */
    public static boolean createThumbnail(String source, String target) {
        // This is null when no frame can be decoded, for example from a missing or non-video file.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(source, MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap == null) return false;
        try (FileOutputStream out = new FileOutputStream(target)) {
            // Quality is 90 of 100. Try-with-resources closes the file, and finally recycles the
            // bitmap whether compress succeeds or throws.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            return false;
        } finally {
            bitmap.recycle();
        }
    }
}
