/*
 * Static one-line wrappers that configure an android.net.http UrlRequest.Builder by allowing a
 * direct executor, setting the HTTP method or adding a Range header, or that answer an
 * UploadDataSink after a read.
 */
package androidx.media3.datasource;

import android.net.http.UploadDataSink;
import android.net.http.UrlRequest;

public final class CronetRequestTweaks {
    public static UrlRequest.Builder enableDirectExecutor(UrlRequest.Builder builder) {
        return builder.setDirectExecutorAllowed(true);
    }

    public static void reportReadSucceeded(UploadDataSink sink) {
        // Passing false tells the sink this read was not the final chunk of the upload body.
        sink.onReadSucceeded(false);
    }

    public static void applyHttpMethod(UrlRequest.Builder builder, String method) {
        builder.setHttpMethod(method);
    }

    public static void addRangeHeader(UrlRequest.Builder builder, String rangeValue) {
        builder.addHeader("Range", rangeValue);
    }
}
