/*
 * Static wrappers on UrlRequest.Builder that attach an upload body provider together with the
 * executor it is called on, and add headers; addUserAgentHeader is addRequestHeader with the key
 * fixed to User-Agent.
 */
package androidx.media3.datasource;

import android.net.http.UploadDataProvider;
import android.net.http.UrlRequest;

import java.util.concurrent.Executor;

public final class CronetUploadHelper {
    public static void setUploadProvider(UrlRequest.Builder builder, UploadDataProvider provider, Executor executor) {
        builder.setUploadDataProvider(provider, executor);
    }

    public static void addUserAgentHeader(UrlRequest.Builder builder, String userAgent) {
        builder.addHeader("User-Agent", userAgent);
    }

    public static void addRequestHeader(UrlRequest.Builder builder, String key, String value) {
        builder.addHeader(key, value);
    }
}
