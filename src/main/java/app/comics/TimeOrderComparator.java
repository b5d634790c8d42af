/*
 * Orders ComicDatabase.BookEntry objects by delegating to ComicDatabase.compareSeries with its
 * direction flag and key array. Elements of any other type fail the cast.
 */
package app.comics;

import java.util.Comparator;

public final class TimeOrderComparator implements Comparator {
    public final boolean ascending;
    public final int[] keys;

    public TimeOrderComparator(boolean ascending, int[] keys) {
        this.ascending = ascending;
        this.keys = keys;
    }

    @Override // java.util.Comparator
    public final int compare(Object a, Object b) {
        return ComicDatabase.compareSeries(this.ascending, this.keys, (ComicDatabase.BookEntry) a, (ComicDatabase.BookEntry) b);
    }
}
