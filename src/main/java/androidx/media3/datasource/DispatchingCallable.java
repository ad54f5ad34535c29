/*
 * Packs two values and a type into a Callable so the work can run later, for example on an
 * executor. Type 0 treats first as a DataSourceBitmapLoader and second as a byte array; any other
 * type treats them as a Context and an Intent for FcmBroadcastProcessor.b. The casts happen only
 * in call, so a mismatch surfaces there as ClassCastException.
 */
package androidx.media3.datasource;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FcmBroadcastProcessor;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class DispatchingCallable implements Callable {
    public final int type;
    public final Object first;
    /**
     * Typed as Cloneable because both a byte array and an Intent implement it.
     */
    public final Cloneable second;

    public DispatchingCallable(Object obj, Cloneable cloneable, int i) {
        this.type = i;
        this.first = obj;
        this.second = cloneable;
    }

    // The type selects which target the two stored values are handed to.
    @Override
    public final Object call() throws IOException {
        switch (this.type) {
            case 0:
                return DataSourceBitmapLoader.a((DataSourceBitmapLoader) this.first, (byte[]) this.second);
            default:
                return FcmBroadcastProcessor.b((Context) this.first, (Intent) this.second);
        }
    }
}
