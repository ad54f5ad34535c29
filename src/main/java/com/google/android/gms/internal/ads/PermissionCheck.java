package com.google.android.gms.internal.ads;

import android.Manifest;
import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Permission check of the main screen.
 */
public final class PermissionCheck {
    /** Whether notifications may be posted (API 33+ asks for POST_NOTIFICATIONS). */
    public static int checkNotificationPermission(Context context) {
        // Gives PERMISSION_GRANTED or PERMISSION_DENIED as an int, not a boolean.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);
    }
}
