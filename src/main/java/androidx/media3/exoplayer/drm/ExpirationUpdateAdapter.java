/*
 * Bridges the platform MediaDrm expiration callback to an ExoMediaDrm listener. Each update's
 * MediaDrm, session id bytes and expiration time go to FrameworkMediaDrm.a, together with the
 * stored FrameworkMediaDrm and listener.
 */
package androidx.media3.exoplayer.drm;

import android.media.MediaDrm;

public final class ExpirationUpdateAdapter implements MediaDrm.OnExpirationUpdateListener {
    public final FrameworkMediaDrm frameworkDrm;
    public final ExoMediaDrm.OnExpirationUpdateListener listener;

    public ExpirationUpdateAdapter(FrameworkMediaDrm frameworkMediaDrm, ExoMediaDrm.OnExpirationUpdateListener onExpirationUpdateListener) {
        this.frameworkDrm = frameworkMediaDrm;
        this.listener = onExpirationUpdateListener;
    }

    /**
     * Runs on whatever thread the platform delivers the callback on; nothing is queued here.
     */
    @Override
    public final void onExpirationUpdate(MediaDrm mediaDrm, byte[] bArr, long j) {
        FrameworkMediaDrm.a(this.frameworkDrm, this.listener, mediaDrm, bArr, j);
    }
}
