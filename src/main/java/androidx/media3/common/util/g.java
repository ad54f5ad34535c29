package androidx.media3.common.util;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory whose kind code picks which Util helper creates each thread; all threads get the
 * stored name.
 */
public final class g implements ThreadFactory {
    public final int a;
    public final String b;

    public g(String name, int kind) {
        this.a = kind;
        this.b = name;
    }

    @Override
    public final Thread newThread(Runnable r) {
        switch (this.a) {
            case 0:
                return Util.e(this.b, r);
            default:
                return Util.d(this.b, r);
        }
    }
}
