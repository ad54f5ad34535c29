/*
 * Kind 1 compares File names and any other kind compares MediaEntry positions; the arguments must
 * have that type or the cast throws.
 */
package androidx.media3.extractor.metadata.mp4;

import java.io.File;
import java.util.Comparator;

import app.ui.list.MediaEntry;

/**
 * Comparator; kind 1 orders record folders by name, kind 2 media items by position.
 */
public final class NameOrPositionComparator implements Comparator<Object> {
    public final int kind;

    public NameOrPositionComparator(int kind) {
        this.kind = kind;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 1:
                // The comparison is case-sensitive by UTF-16 code units, so "B" sorts before "a"
                // and "10" sorts before "9".
                return ((File) first).getName().compareTo(((File) second).getName());
            default:
                return Integer.compare(((MediaEntry) first).position, ((MediaEntry) second).position);
        }
    }
}
