/*
 * Turns incoming push messages into local notifications and stores the latest push token on the
 * device. A data payload is mapped key by key onto MessageNotifier.showNotification, optionally
 * gated on whether a named package is installed, while a notification payload is shown with fixed
 * flags. A message carrying both kinds yields two calls. Any exception while handling a message is
 * printed and dropped.
 */
package net.cyravio.free.firebase;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import player.app.main.notification.MessageNotifier;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        try {
            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                Map<String, String> data = remoteMessage.getData();
                String packageName = data.get("package");
                // Without a "package" key, or with an empty one, the data notification is always
                // shown.
                boolean canShowNotification = true;
                if (!(packageName == null || packageName.equals(""))) {
                    // Shown only when the "packageExists" flag matches the real install state:
                    // "true" with the package installed gives true == true, so it shows; "false"
                    // with it installed hides it. A missing flag parses as false.
                    canShowNotification = (Boolean.parseBoolean(data.get("packageExists")) == isPackageInstalled(packageName, getPackageManager()));
                }
                if (canShowNotification) {
                    // Missing boolean keys parse as false; missing string keys pass through as
                    // null.
                    MessageNotifier.showNotification(this,
                            data.get("setNotificationID"),
                            data.get("setTicker"),
                            data.get("setContentIcon"),
                            data.get("setContentTitle"),
                            data.get("setContentText"),
                            Boolean.parseBoolean(data.get("NoClearEnabled")),
                            Boolean.parseBoolean(data.get("SoundEnabled")),
                            Boolean.parseBoolean(data.get("VibrationEnabled")),
                            Boolean.parseBoolean(data.get("openedReport")),
                            Boolean.parseBoolean(data.get("receivedReport")),
                            data.get("setUri"));
                }
            }

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                // The title fills both the ticker and title slots, icon and ID are empty strings,
                // and the action is "startApp".
                MessageNotifier.showNotification(this, "",
                        remoteMessage.getNotification().getTitle(),
                        "",
                        remoteMessage.getNotification().getTitle(),
                        remoteMessage.getNotification().getBody(),
                        false,
                        true,
                        true,
                        false,
                        false,
                        "startApp");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // Absence is detected only through getPackageInfo throwing when the package is not
            // found.
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // Kept under "firebaseToken" in the private "DB" preferences; apply writes to disk
        // asynchronously.
        SharedPreferences DB = getSharedPreferences("DB", MODE_PRIVATE);
        SharedPreferences.Editor DBEditor = DB.edit();
        DBEditor.putString("firebaseToken", token);
        DBEditor.apply();
    }
}
