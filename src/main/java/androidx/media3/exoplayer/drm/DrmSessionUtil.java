/*
 * Two static helpers for DRM session references: an exemption check that answers false for every
 * session, and a swap that acquires and releases sessions as a reference changes.
 */
package androidx.media3.exoplayer.drm;

import androidx.annotation.Nullable;

public final class DrmSessionUtil {
    public static boolean isDrmSessionExempt(DrmSession drmSession) {
        return false;
    }

    // Acquires the new session before releasing the old one.
    public static void replaceSession(@Nullable DrmSession drmSession, @Nullable DrmSession drmSession2) {
        // Identical references, including both null, leave everything untouched. A null on either
        // side skips only that side's call, and both calls pass a null event dispatcher.
        if (drmSession != drmSession2) {
            if (drmSession2 != null) {
                drmSession2.acquire(null);
            }
            if (drmSession != null) {
                drmSession.release(null);
            }
        }
    }
}
