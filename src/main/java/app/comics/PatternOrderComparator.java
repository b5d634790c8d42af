/*
 * Orders ComicDatabase.BookEntry objects through ComicDatabase.compareByPattern, passing the
 * compiled pattern, the reversed flag and the key array. The comparator holds no state beyond
 * these three final fields.
 */
package app.comics;

import java.util.Comparator;
import java.util.regex.Pattern;

public final class PatternOrderComparator implements Comparator {
    public final Pattern pattern;
    public final boolean reversed;
    public final int[] keys;

    public PatternOrderComparator(Pattern pattern, boolean reversed, int[] keys) {
        this.pattern = pattern;
        this.reversed = reversed;
        this.keys = keys;
    }

    @Override // java.util.Comparator
    public final int compare(Object a, Object b) {
        return ComicDatabase.compareByPattern(this.pattern, this.reversed, this.keys, (ComicDatabase.BookEntry) a, (ComicDatabase.BookEntry) b);
    }
}
