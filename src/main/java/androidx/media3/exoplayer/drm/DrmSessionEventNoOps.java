/*
 * Empty bodies for each DRM session event callback, taking the listener, an int and an optional
 * MediaPeriodId as static parameters. Every method ignores its arguments and returns at once. A
 * caller routed here therefore gets no reaction to acquire, key load, restore, removal, release,
 * error or reacquire events. Null is allowed for the period id.
 */
package androidx.media3.exoplayer.drm;

import androidx.annotation.Nullable;
import androidx.media3.exoplayer.source.MediaSource;

public final class DrmSessionEventNoOps {
    public static void onDrmSessionAcquired(DrmSessionEventListener drmSessionEventListener, int i, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
    }

    public static void onDrmKeysLoaded(DrmSessionEventListener drmSessionEventListener, int i, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
    }

    public static void onDrmKeysRestored(DrmSessionEventListener drmSessionEventListener, int i, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
    }

    @Deprecated
    public static void onDrmKeysRemoved(DrmSessionEventListener drmSessionEventListener, int i, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
    }

    /**
     * The extra int is accepted and ignored like the other arguments.
     */
    public static void onDrmSessionReleased(DrmSessionEventListener drmSessionEventListener, int i, @Nullable MediaSource.MediaPeriodId mediaPeriodId, int i2) {
    }

    /**
     * The exception is neither rethrown nor recorded.
     */
    public static void onDrmSessionError(DrmSessionEventListener drmSessionEventListener, int i, @Nullable MediaSource.MediaPeriodId mediaPeriodId, Exception exception) {
    }

    public static void onDrmSessionReacquired(DrmSessionEventListener drmSessionEventListener, int i, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
    }
}
