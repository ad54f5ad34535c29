/*
 * Handles Firebase Cloud Messaging callbacks. Each new registration token is saved under
 * "firebaseToken" in the private "DB" preferences, replacing any earlier token.
 */
package net.cyravio.free.messaging;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessagingService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(@NonNull RemoteMessage message) {
    }

    @Override
    public final void onNewToken(@NonNull String token) {
        // apply writes to disk asynchronously, but the new value can be read back at once.
        getSharedPreferences("DB", MODE_PRIVATE).edit().putString("firebaseToken", token).apply();
    }
}
