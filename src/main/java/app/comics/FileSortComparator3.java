/*
 * Adapts ComicDatabase.compareVolumeNumber to a Comparator of book entries. Each call passes on
 * the reverse flag and the sort key array stored at construction; the array is kept by reference.
 */
package app.comics;

import java.util.Comparator;

public final class FileSortComparator3 implements Comparator<ComicDatabase.BookEntry> {
    public final boolean reverseSort;

    public final int[] sortKeys;

    public FileSortComparator3(boolean reverseSort, int[] sortKeys) {
        this.reverseSort = reverseSort;
        this.sortKeys = sortKeys;
    }

    @Override
    public int compare(ComicDatabase.BookEntry bookEntry, ComicDatabase.BookEntry bookEntry2) {
        return ComicDatabase.compareVolumeNumber(reverseSort, sortKeys, bookEntry, bookEntry2);
    }
}
