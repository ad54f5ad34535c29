package androidx.media3.exoplayer.drm;

import app.concurrent.TaskQueue;

/**
 * Runnable whose kind picks an OfflineLicenseHelper step; each step gets the same session, helper
 * and queue.
 */
public final class OfflineLicenseTask implements Runnable {
    public final int kind;
    public final OfflineLicenseHelper helper;
    public final DrmSession session;
    public final TaskQueue callback;

    public OfflineLicenseTask(DrmSession drmSession, OfflineLicenseHelper offlineLicenseHelper, TaskQueue taskQueue) {
        // This constructor always sets kind 1; note that it takes the session before the helper.
        this.kind = 1;
        this.helper = offlineLicenseHelper;
        this.session = drmSession;
        this.callback = taskQueue;
    }

    public OfflineLicenseTask(OfflineLicenseHelper offlineLicenseHelper, TaskQueue taskQueue, DrmSession drmSession, int i) {
        this.kind = i;
        this.helper = offlineLicenseHelper;
        this.callback = taskQueue;
        this.session = drmSession;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                TaskQueue taskQueue = this.callback;
                OfflineLicenseHelper.e(this.session, this.helper, taskQueue);
                return;
            case 1:
                DrmSession drmSession = this.session;
                OfflineLicenseHelper.a(drmSession, this.helper, this.callback);
                return;
            // Kinds other than 0 and 1 run OfflineLicenseHelper.c.
            default:
                TaskQueue taskQueue2 = this.callback;
                OfflineLicenseHelper.c(this.session, this.helper, taskQueue2);
                return;
        }
    }
}
