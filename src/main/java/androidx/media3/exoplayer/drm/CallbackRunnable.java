/*
 * Wraps one of three callbacks as a Runnable so it can be posted and run later. Kind 0 hands an
 * event dispatcher, a listener and the int to EventDispatcher.c. Kind 1 hands a
 * DeviceProfileWriter, the int and the payload to DeviceProfileWriter.a, and any other kind goes
 * to ProfileInstaller.b. Target and payload are cast only in run.
 */
package androidx.media3.exoplayer.drm;

import androidx.profileinstaller.DeviceProfileWriter;
import androidx.profileinstaller.ProfileInstaller;

public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final int count;

    /**
     * Fixes kind at 0, the DRM event branch.
     */
    public CallbackRunnable(DrmSessionEventListener.EventDispatcher eventDispatcher, DrmSessionEventListener drmSessionEventListener, int i) {
        this.kind = 0;
        this.target = eventDispatcher;
        this.payload = drmSessionEventListener;
        this.count = i;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                DrmSessionEventListener.EventDispatcher.c((DrmSessionEventListener.EventDispatcher) this.target, (DrmSessionEventListener) this.payload, this.count);
                return;
            case 1:
                DeviceProfileWriter.a((DeviceProfileWriter) this.target, this.count, this.payload);
                return;
            default:
                ProfileInstaller.b((ProfileInstaller.DiagnosticsCallback) this.target, this.count, this.payload);
                return;
        }
    }

    /**
     * The caller picks the kind here, and the int count comes before the kind in the argument
     * list.
     */
    public CallbackRunnable(Object obj, int i, int i2, Object obj2) {
        this.kind = i2;
        this.target = obj;
        this.count = i;
        this.payload = obj2;
    }
}
