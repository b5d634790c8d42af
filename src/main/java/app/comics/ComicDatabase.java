package app.comics;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import app.content.CDisplayApp;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

/**
 * Single instance behind a private constructor, with a read/write lock pair for guarding access to
 * shared state.
 */
public class ComicDatabase extends SQLiteOpenHelper {
    private static ComicDatabase mInstance;
    private final Queue queue = new LinkedBlockingQueue<>();
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock writeLock = rwLock.writeLock(), readLock = rwLock.readLock();
    private boolean closed = false;
    private boolean locationsDirty = false;
    private boolean loaded = false;
    private boolean bookmarksAdded = false;
    private boolean coversDirty = false;
    private boolean cleanupPending = false;

    private ComicDatabase(Context context) {
        // Database file "cdisplay" at schema version 25; raising the version makes
        // SQLiteOpenHelper run its upgrade path on existing installs.
        super(context, "cdisplay", null, 25);
    }

    // Pinned entries first, then folders, then primary entries; subpage ranking is applied when requested.
    private static int compareByTimeAsc(final boolean checkSubpages, final int[] subpagesMap, final BookEntry obj1, final BookEntry obj2) {
        // An entry's sort time is the later of when it was added and when its file was last
        // modified.
        long obj1_time = Math.max(obj1.added, obj1.feed.getLastModified());
        long obj2_time = Math.max(obj2.added, obj2.feed.getLastModified());
        if (obj1.isPinned()) {
            // Pinned entries outrank folder and primary status and are ordered only by time among
            // themselves.
            if (obj2.isPinned()) return Long.compare(obj1_time, obj2_time);
            return -1;
        }
        if (obj2.isPinned()) return 1;
        // Arguments are swapped so that true, a folder, sorts before false.
        int result = Boolean.compare(obj2.isFolder2(), obj1.isFolder2());
        if (result == 0) {
            result = Boolean.compare(obj2.isPrimary(), obj1.isPrimary());
            if (result == 0) {
                // subpagesMap is indexed by seriesIndex, so ranking applies only when both indexes
                // are 0..2, and the map needs at least three slots. Otherwise this step is skipped
                // and time decides.
                if (checkSubpages && obj1.seriesIndex >= 0 && obj1.seriesIndex <= 2 && obj2.seriesIndex >= 0 && obj2.seriesIndex <= 2) {
                    result = compareInts(subpagesMap[obj1.seriesIndex], subpagesMap[obj2.seriesIndex]);
                }
                if (result == 0) {
                    result = Long.compare(obj1_time, obj2_time);
                }
            }
        }
        return result;
    }

    public static int compareByPattern(final Pattern prefixPattern, final boolean checkSubpages, final int[] subpagesMap, final BookEntry obj1, final BookEntry obj2) {
        return comparePatternedVolume(prefixPattern, checkSubpages, subpagesMap, obj1, obj2);
    }

    private static int compareByTimeDesc(final boolean checkSubpages, final int[] subpagesMap, final BookEntry obj1, final BookEntry obj2) {
        long obj1_time = Math.max(obj1.added, obj1.feed.getLastModified());
        long obj2_time = Math.max(obj2.added, obj2.feed.getLastModified());
        if (obj1.isPinned()) {
            // Unlike the ascending variant, both the pinned order and the final tie-break put
            // newer entries first.
            if (obj2.isPinned()) return Long.compare(obj2_time, obj1_time);
            return -1;
        }
        if (obj2.isPinned()) return 1;
        int result = Boolean.compare(obj2.isFolder2(), obj1.isFolder2());
        if (result == 0) {
            result = Boolean.compare(obj2.isPrimary(), obj1.isPrimary());
            if (result == 0) {
                if (checkSubpages && obj1.seriesIndex >= 0 && obj1.seriesIndex <= 2 && obj2.seriesIndex >= 0 && obj2.seriesIndex <= 2) {
                    result = compareInts(subpagesMap[obj1.seriesIndex], subpagesMap[obj2.seriesIndex]);
                }
                if (result == 0) {
                    result = Long.compare(obj2_time, obj1_time);
                }
            }
        }
        return result;
    }

    private static void deleteCachedFiles(long id) {
        String dir = CDisplayApp.getInstance().getCacheDir().getPath();
        // Cached cover and meta files are keyed by entry id. Missing files are skipped, and a
        // failed delete is not reported.
        File cover = new File(dir + "/covers/cover-" + Long.toString(id) + ".webp");
        if (cover.exists()) cover.delete();
        File index = new File(dir + "/metas/meta-" + Long.toString(id) + ".bin");
        if (index.exists()) index.delete();
    }

    private static int compareByTitleAsc(final boolean checkSubpages, final int[] subpagesMap, final BookEntry obj1, final BookEntry obj2) {
        // The final tie-break here is file size, not name. Names only order pinned entries.
        long obj1_time = obj1.feed.getSize();
        long obj2_time = obj2.feed.getSize();
        if (obj1.isPinned()) {
            if (obj2.isPinned()) return compareNullable(obj1.feed.getFileName(), obj2.feed.getFileName());
            return -1;
        }
        if (obj2.isPinned()) return 1;
        int result = Boolean.compare(obj2.isFolder2(), obj1.isFolder2());
        if (result == 0) {
            result = Boolean.compare(obj2.isPrimary(), obj1.isPrimary());
            if (result == 0) {
                if (checkSubpages && obj1.seriesIndex >= 0 && obj1.seriesIndex <= 2 && obj2.seriesIndex >= 0 && obj2.seriesIndex <= 2) {
                    result = compareInts(subpagesMap[obj1.seriesIndex], subpagesMap[obj2.seriesIndex]);
                }
                if (result == 0) {
                    result = Long.compare(obj1_time, obj2_time);
                }
            }
        }
        return result;
    }

    public static int compareByOrder(final boolean checkSubpages, final int[] subpagesMap, final BookEntry obj1, final BookEntry obj2) {
        return compareByOrder2(checkSubpages, subpagesMap, obj1, obj2);
    }

    private static int compareByTitleDesc(final boolean checkSubpages, final int[] subpagesMap, final BookEntry obj1, final BookEntry obj2) {
        long obj1_time = obj1.feed.getSize();
        long obj2_time = obj2.feed.getSize();
        if (obj1.isPinned()) {
            // Pinned entries keep the same name order as in the ascending variant; only the size
            // tie-break is reversed.
            if (obj2.isPinned()) return compareNullable(obj1.feed.getFileName(), obj2.feed.getFileName());
            return -1;
        }
        if (obj2.isPinned()) return 1;
        int result = Boolean.compare(obj2.isFolder2(), obj1.isFolder2());
        if (result == 0) {
            result = Boolean.compare(obj2.isPrimary(), obj1.isPrimary());
            if (result == 0) {
                if (checkSubpages && obj1.seriesIndex >= 0 && obj1.seriesIndex <= 2 && obj2.seriesIndex >= 0 && obj2.seriesIndex <= 2) {
                    result = compareInts(subpagesMap[obj1.seriesIndex], subpagesMap[obj2.seriesIndex]);
                }
                if (result == 0) {
                    result = Long.compare(obj2_time, obj1_time);
                }
            }
        }
        return result;
    }

}
