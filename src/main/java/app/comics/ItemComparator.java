/*
 * Orders comic book entries by handing each pair, with the stored direction flag and order array,
 * to ComicDatabase.compareOrder.
 */
package app.comics;

import java.util.Comparator;

public final class ItemComparator implements Comparator {
    public final boolean descending;
    public final int[] order;

    public ItemComparator(boolean descending, int[] order) {
        this.descending = descending;
        this.order = order;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        // Both arguments must be BookEntry instances, or the casts throw ClassCastException.
        return ComicDatabase.compareOrder(descending, order, (ComicDatabase.BookEntry)o1, (ComicDatabase.BookEntry)o2);
    }
}
