/*
 * Predicate whose type picks the test. Type 0 checks a map entry with NullFilteringHeadersMap.a,
 * and any other type checks a string with j_2.a. The cast fails if the input does not match the
 * chosen type.
 */
package androidx.media3.datasource;

import java.util.Map;

import functional.ObjectPredicate;

public final class HeaderFilterPredicate implements ObjectPredicate {
    public final int type;

    public HeaderFilterPredicate(int i) {
        this.type = i;
    }

    @Override
    public final boolean apply(Object obj) {
        switch (this.type) {
            case 0:
                return DefaultHttpDataSource.NullFilteringHeadersMap.a((Map.Entry) obj);
            default:
                return j_2.a((String) obj);
        }
    }
}
