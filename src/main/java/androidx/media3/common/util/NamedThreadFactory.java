/*
 * Hands the stored name and each runnable to one of two Util thread builders: kind 0 uses e, every
 * other kind uses d, and the thread they return is returned.
 */
package androidx.media3.common.util;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;
    public final String name;

    public NamedThreadFactory(String name, int kind) {
        this.kind = kind;
        this.name = name;
    }

    @Override
    public final Thread newThread(Runnable r) {
        switch (this.kind) {
            case 0:
                return Util.e(this.name, r);
            default:
                return Util.d(this.name, r);
        }
    }
}
