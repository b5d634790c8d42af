/*
 * Orders ComicDatabase.BookEntry objects by handing both, with the direction flag and the key
 * array, to ComicDatabase.compareName. Elements of any other type fail the cast.
 */
package app.comics;

import java.util.Comparator;

public final class NameOrderComparator implements Comparator {
    public final boolean ascending;
    public final int[] keys;

    public NameOrderComparator(boolean ascending, int[] keys) {
        this.ascending = ascending;
        this.keys = keys;
    }

    @Override // java.util.Comparator
    public final int compare(Object a, Object b) {
        return ComicDatabase.compareName(this.ascending, this.keys, (ComicDatabase.BookEntry) a, (ComicDatabase.BookEntry) b);
    }
}
