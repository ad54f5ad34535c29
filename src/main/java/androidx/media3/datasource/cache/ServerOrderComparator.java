/*
 * Sorts PlaylistEntry servers by ascending order when kind is 3. Any other kind calls every pair
 * equal, so a stable sort keeps the input order.
 */
package androidx.media3.datasource.cache;

import java.util.Comparator;

import app.ui.list.PlaylistEntry;

/**
 * Comparator whose kind picks the sort key.
 */
public final class ServerOrderComparator implements Comparator {
    public final int kind;

    public ServerOrderComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        // Integer.compare cannot overflow the way subtracting the two orders could.
        switch (kind) {
            case 3:
                // Servers by their stored order
                return Integer.compare(((PlaylistEntry) first).order, ((PlaylistEntry) second).order);
            default:
                return 0;
        }
    }
}
