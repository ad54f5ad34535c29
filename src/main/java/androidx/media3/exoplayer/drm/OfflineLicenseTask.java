/*
 * Defers one static OfflineLicenseHelper step to whichever thread runs it, holding the session,
 * helper and future in final fields. The three-argument constructor always sets kind 1, while the
 * four-argument one takes kind from the caller.
 */
package androidx.media3.exoplayer.drm;

import app.concurrent.SettableFuture;

/**
 * Runnable whose kind picks an OfflineLicenseHelper step; each step gets the same session, helper
 * and future.
 */
public final class OfflineLicenseTask implements Runnable {
    public final int kind;
    public final OfflineLicenseHelper helper;
    public final DrmSession session;
    /**
     * Passed along untouched; completing it is left to the chosen step.
     */
    public final SettableFuture future;

    /**
     * Argument order differs from the other constructor: here the session comes first, while there
     * the helper leads and the session is third.
     */
    public OfflineLicenseTask(DrmSession drmSession, OfflineLicenseHelper offlineLicenseHelper, SettableFuture future) {
        this.kind = 1;
        this.helper = offlineLicenseHelper;
        this.session = drmSession;
        this.future = future;
    }

    public OfflineLicenseTask(OfflineLicenseHelper offlineLicenseHelper, SettableFuture future, DrmSession drmSession, int i) {
        this.kind = i;
        this.helper = offlineLicenseHelper;
        this.future = future;
        this.session = drmSession;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Each branch passes session, helper and future in the same order, whichever
                // constructor filled them.
                OfflineLicenseHelper.e(this.session, this.helper, this.future);
                return;
            case 1:
                OfflineLicenseHelper.a(this.session, this.helper, this.future);
                return;
            // Any kind other than 0 or 1 lands here, for example 2 or -1.
            default:
                OfflineLicenseHelper.c(this.session, this.helper, this.future);
                return;
        }
    }
}
