package androidx.media3.datasource;

import android.net.Uri;

/**
 * The resolver argument is never read, so any resolver, including null, is accepted.
 */
public final class IdentityUriResolver {
    // Hands the URI back unchanged.
    public static Uri resolve(ResolvingDataSource.Resolver resolver, Uri uri) {
        return uri;
    }
}
