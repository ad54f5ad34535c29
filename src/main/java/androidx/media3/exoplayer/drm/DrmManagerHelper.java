/*
 * Default bodies for a DRM session manager. Prepare and release do nothing, and acquiring a
 * reference returns the shared EMPTY reference whatever manager, dispatcher or format is passed,
 * including a null dispatcher.
 */
package androidx.media3.exoplayer.drm;

import androidx.annotation.Nullable;
import androidx.media3.common.Format;

public final class DrmManagerHelper {
    public static void releaseManager(DrmSessionManager drmSessionManager) {
    }

    public static DrmSessionManager.DrmSessionReference acquireEmptyReference(DrmSessionManager drmSessionManager, @Nullable DrmSessionEventListener.EventDispatcher eventDispatcher, Format format) {
        return DrmSessionManager.DrmSessionReference.EMPTY;
    }

    public static void prepareManager(DrmSessionManager drmSessionManager) {
    }
}
