/*
 * Deferred call on two stored objects. Kinds 0 and 1 pass an event dispatcher and a listener to
 * EventDispatcher.f and EventDispatcher.b. Any other kind passes a PreacquiredSessionReference and
 * a Format to PreacquiredSessionReference.a. The constructor accepts any pair, so a mismatch with
 * kind fails only when run casts.
 */
package androidx.media3.exoplayer.drm;

import androidx.media3.common.Format;

public final class DrmEventRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public DrmEventRunnable(int i, Object obj, Object obj2) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                DrmSessionEventListener.EventDispatcher.f((DrmSessionEventListener.EventDispatcher) this.first, (DrmSessionEventListener) this.second);
                return;
            case 1:
                DrmSessionEventListener.EventDispatcher.b((DrmSessionEventListener.EventDispatcher) this.first, (DrmSessionEventListener) this.second);
                return;
            default:
                DefaultDrmSessionManager.PreacquiredSessionReference.a((DefaultDrmSessionManager.PreacquiredSessionReference) this.first, (Format) this.second);
                return;
        }
    }
}
