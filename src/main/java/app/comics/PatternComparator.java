/*
 * Sorts book entries by forwarding each comparison to ComicDatabase.comparePatterned, along with a
 * stored pattern, direction flag and sort key array. The instance only holds these three settings,
 * which are fixed at construction, and casts both arguments to BookEntry.
 */
package app.comics;

import java.util.Comparator;
import java.util.regex.Pattern;

public final class PatternComparator implements Comparator {
    public final Pattern pattern;
    public final boolean ascending;
    public final int[] sortKeys;

    public PatternComparator(Pattern pattern, boolean ascending, int[] sortKeys) {
        this.pattern = pattern;
        this.ascending = ascending;
        this.sortKeys = sortKeys;
    }

    @Override
    public final int compare(Object objA, Object objB) {
        return ComicDatabase.comparePatterned(this.pattern, this.ascending, this.sortKeys,
                (ComicDatabase.BookEntry) objA,
                (ComicDatabase.BookEntry) objB);
    }
}
