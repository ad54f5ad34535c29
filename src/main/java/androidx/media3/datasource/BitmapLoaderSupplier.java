/*
 * Supplier whose get returns the result of DataSourceBitmapLoader.b, freshly on each call.
 */
package androidx.media3.datasource;

import functional.ObjectSupplier;

public final class BitmapLoaderSupplier implements ObjectSupplier {
    @Override
    public final Object get() {
        return DataSourceBitmapLoader.b();
    }
}
