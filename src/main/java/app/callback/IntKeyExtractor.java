/*
 * Extracts an int sort key. Code 0 reads a PlaylistEntry's order and any other code reads a
 * MediaEntry's position, so the object passed must match the code or the cast fails.
 */
package app.callback;

import java.util.function.ToIntFunction;

import app.ui.list.MediaEntry;
import app.ui.list.PlaylistEntry;

public final class IntKeyExtractor implements ToIntFunction {
    public final int action;

    public IntKeyExtractor(int action) {
        this.action = action;
    }

    @Override // java.util.function.ToIntFunction
    public final int applyAsInt(Object obj) {
        switch (this.action) {
            case 0:
                return ((PlaylistEntry) obj).order;
            default:
                return ((MediaEntry) obj).position;
        }
    }
}
