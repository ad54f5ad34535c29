/*
 * Provider that obtains an ExoMediaDrm for the given UUID by forwarding it to FrameworkMediaDrm.b.
 */
package androidx.media3.exoplayer.drm;

import java.util.UUID;

public final class DrmProviderImpl implements ExoMediaDrm.Provider {
    @Override
    public final ExoMediaDrm acquireExoMediaDrm(UUID uuid) {
        return FrameworkMediaDrm.b(uuid);
    }
}
