/*
 * Chooses how to fetch artwork from media metadata: embedded bytes are decoded by the loader and
 * win over the artwork URI, which is loaded only when no bytes exist.
 */
package androidx.media3.common.util;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaMetadata;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Utility methods for loading artwork from {@link MediaMetadata}.
 */
public final class MediaArtworkUtil {
    @Nullable
    public static ListenableFuture loadArtworkBitmap(BitmapLoader loader, MediaMetadata mediaMetadata) {
        byte[] artworkData = mediaMetadata.artworkData;
        ListenableFuture future;
        if (artworkData != null) {
            future = loader.decodeBitmap(artworkData);
        } else {
            Uri artworkUri = mediaMetadata.artworkUri;
            // Null comes back when the metadata has neither bytes nor a URI.
            future = artworkUri != null ? loader.loadBitmap(artworkUri) : null;
        }
        return future;
    }
}
