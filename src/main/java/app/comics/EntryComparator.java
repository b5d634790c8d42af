/*
 * Adapts a sort direction and a rank order array into a Comparator. It forwards each pair of book
 * entries to ComicDatabase.compareByOrder, which decides the result.
 */
package app.comics;

import java.util.Comparator;

public final class EntryComparator implements Comparator {
    public final boolean ascending;
    public final int[] rankOrder;

    public EntryComparator(boolean asc, int[] iArr) {
        this.ascending = asc;
        this.rankOrder = iArr;
    }

    @Override
    public final int compare(Object objA, Object objB) {
        // Both arguments are cast, so the sorted collection may hold only BookEntry objects.
        return ComicDatabase.compareByOrder(this.ascending, this.rankOrder,
                (ComicDatabase.BookEntry) objA,
                (ComicDatabase.BookEntry) objB);
    }
}
