/*
 * Carries a DRM event dispatcher and listener to run later. Kind 0 calls EventDispatcher.a on the
 * pair and any other kind calls EventDispatcher.d. All fields are final, so one instance always
 * makes the same call.
 */
package androidx.media3.exoplayer.drm;

public final class DrmDispatchRunnable implements Runnable {
    public final int kind;
    public final DrmSessionEventListener.EventDispatcher dispatcher;
    public final DrmSessionEventListener listener;

    public DrmDispatchRunnable(DrmSessionEventListener.EventDispatcher eventDispatcher, DrmSessionEventListener drmSessionEventListener, int i) {
        this.kind = i;
        this.dispatcher = eventDispatcher;
        this.listener = drmSessionEventListener;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                DrmSessionEventListener.EventDispatcher.a(this.dispatcher, this.listener);
                return;
            // Every nonzero kind takes this branch, not just 1.
            default:
                DrmSessionEventListener.EventDispatcher.d(this.dispatcher, this.listener);
                return;
        }
    }
}
