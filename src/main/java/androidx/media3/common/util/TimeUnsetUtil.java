/*
 * Always returns the C.TIME_UNSET marker for any iterator, including null.
 */
package androidx.media3.common.util;

import androidx.media3.common.C;

public final class TimeUnsetUtil {
    public static long getUnsetTimeUs(TimestampIterator iterator) {
        return C.TIME_UNSET;
    }
}
