/*
 * Applies one fixed DRM event to each EventDispatcher it receives, chosen by type. Type 0 goes
 * through DefaultDrmSession.b, type 1 reports keys loaded, and anything else reports keys
 * restored. As a session reference, its release only calls the empty DrmNoOpHelper hook.
 */
package androidx.media3.exoplayer.drm;

import androidx.media3.common.util.Consumer;

public final class DrmEventConsumer implements Consumer, DrmSessionManager.DrmSessionReference {
    public final int type;

    public DrmEventConsumer(int i) {
        this.type = i;
    }

    @Override
    public void accept(Object obj) {
        // The cast happens before the switch, so an argument that is not a dispatcher throws
        // ClassCastException for every type.
        DrmSessionEventListener.EventDispatcher eventDispatcher = (DrmSessionEventListener.EventDispatcher) obj;
        switch (this.type) {
            case 0:
                DefaultDrmSession.b(eventDispatcher);
                return;
            case 1:
                eventDispatcher.drmKeysLoaded();
                return;
            default:
                eventDispatcher.drmKeysRestored();
                return;
        }
    }

    @Override
    public void release() {
        DrmNoOpHelper.noOp();
    }
}
