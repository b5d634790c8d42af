/*
 * Orders CacheEntry objects by String.compareTo on their urls, so a null url throws
 * NullPointerException.
 */
package app.data;

import java.util.Comparator;

public final class UrlComparator implements Comparator {
    public final int compare(Object a, Object b) {
        CacheEntry entryA = (CacheEntry) a;
        CacheEntry entryB = (CacheEntry) b;
        return ResourceCache.compareUrl(entryA, entryB);
    }
}
