/*
 * Holds a single static MethodHolder slot and a shared EMPTY holder whose three methods are all
 * null.
 */
package app.reflect;

import java.lang.reflect.Method;

public final class MethodCache {
    public static MethodHolder cache;
    public static final MethodHolder EMPTY = new MethodHolder(null, null, null);

    public static final class MethodHolder {
        public final Method getter;
        public final Method remover;
        public final Method setter;

        /**
         * The parameters come in the order getter, setter, remover, which differs from the order
         * the fields are declared.
         */
        public MethodHolder(Method getter, Method setter, Method remover) {
            this.getter = getter;
            this.setter = setter;
            this.remover = remover;
        }
    }
}
