/*
 * Orders CacheEntry objects by url using MediaUtils.compareNatural, through
 * ResourceCache.comparePaths.
 */
package app.data;

import java.util.Comparator;

public final class PlainComparator implements Comparator {
    public final int compare(Object a, Object b) {
        CacheEntry entryA = (CacheEntry) a;
        CacheEntry entryB = (CacheEntry) b;
        return ResourceCache.comparePaths(entryA, entryB);
    }
}
