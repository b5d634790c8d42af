/*
 * Orders CacheEntry objects by url through FileNameParser.compare, with false as its last
 * argument.
 */
package app.data;

import java.util.Comparator;

public final class IgnoreCaseComparator implements Comparator {
    public final int compare(Object a, Object b) {
        CacheEntry entryA = (CacheEntry) a;
        CacheEntry entryB = (CacheEntry) b;
        return ResourceCache.compareIgnoreCase(entryA, entryB);
    }
}
