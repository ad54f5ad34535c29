/*
 * Registers a KeyStatusChangeAdapter on a MediaDrm without a Handler, leaving the platform to pick
 * the callback thread.
 */
package androidx.media3.exoplayer.drm;

import android.media.MediaDrm;

public final class FrameworkDrmListenerHelper {
    public static void setKeyStatusListener(MediaDrm mediaDrm, KeyStatusChangeAdapter keyStatusChangeAdapter) {
        mediaDrm.setOnKeyStatusChangeListener(keyStatusChangeAdapter, null);
    }
}
