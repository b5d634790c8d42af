package app.comics;

import java.util.Comparator;

/**
 * Orders book entries with ComicDatabase.compareVolume. sortKeys is held by reference, not
 * copied, at construction.
 */
public final class FileSortComparator4 implements Comparator<ComicDatabase.BookEntry> {
    public final boolean reverseSort;

    public final int[] sortKeys;

    public FileSortComparator4(boolean reverseSort, int[] sortKeys) {
        this.reverseSort = reverseSort;
        this.sortKeys = sortKeys;
    }

    @Override
    public int compare(ComicDatabase.BookEntry bookEntry, ComicDatabase.BookEntry bookEntry2) {
        return ComicDatabase.compareVolume(reverseSort, sortKeys, bookEntry, bookEntry2);
    }
}
