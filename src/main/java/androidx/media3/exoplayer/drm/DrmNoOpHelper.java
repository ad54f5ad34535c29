/*
 * Empty static hook that DrmEventConsumer.release calls.
 */
package androidx.media3.exoplayer.drm;

public final class DrmNoOpHelper {
    public static void noOp() {
    }
}
