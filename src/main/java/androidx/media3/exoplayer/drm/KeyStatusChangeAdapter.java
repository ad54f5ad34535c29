/*
 * Bridges platform key status callbacks to an ExoMediaDrm listener. Each callback's MediaDrm,
 * session id, key status list and new-usable-key flag go to FrameworkMediaDrm.d, together with the
 * stored FrameworkMediaDrm and listener. FrameworkDrmListenerHelper registers instances on a
 * MediaDrm.
 */
package androidx.media3.exoplayer.drm;

import android.media.MediaDrm;

import java.util.List;

public final class KeyStatusChangeAdapter implements MediaDrm.OnKeyStatusChangeListener {
    public final FrameworkMediaDrm frameworkDrm;
    public final ExoMediaDrm.OnKeyStatusChangeListener listener;

    public KeyStatusChangeAdapter(FrameworkMediaDrm frameworkMediaDrm, ExoMediaDrm.OnKeyStatusChangeListener onKeyStatusChangeListener) {
        this.frameworkDrm = frameworkMediaDrm;
        this.listener = onKeyStatusChangeListener;
    }

    @Override
    public final void onKeyStatusChange(MediaDrm mediaDrm, byte[] bArr, List list, boolean z) {
        FrameworkMediaDrm.d(this.frameworkDrm, this.listener, mediaDrm, bArr, list, z);
    }
}
