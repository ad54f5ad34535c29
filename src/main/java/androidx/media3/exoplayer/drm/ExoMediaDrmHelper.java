/*
 * Fallback bodies for ExoMediaDrm operations. Restoring keys and listing key statuses throw
 * UnsupportedOperationException for any input, while closing a session does nothing.
 */
package androidx.media3.exoplayer.drm;

import androidx.media3.exoplayer.analytics.PlayerId;

import java.util.List;

public final class ExoMediaDrmHelper {
    public static void restoreKeys(ExoMediaDrm exoMediaDrm, byte[] bArr) {
        throw new UnsupportedOperationException();
    }

    public static void closeSessionSilently(ExoMediaDrm exoMediaDrm, byte[] bArr, PlayerId playerId) {
    }

    public static List getKeyStatusList(ExoMediaDrm exoMediaDrm) {
        throw new UnsupportedOperationException();
    }
}
