/*
 * Predicate that casts its input to String and tests it with NullFilteringHeadersMap.b.
 */
package androidx.media3.datasource;

import functional.ObjectPredicate;

public final class NullFilteringHeaderPredicate implements ObjectPredicate {
    @Override
    public final boolean apply(Object obj) {
        return DefaultHttpDataSource.NullFilteringHeadersMap.b((String) obj);
    }
}
