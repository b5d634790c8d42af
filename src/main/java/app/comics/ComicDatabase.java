package app.comics;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Environment;
import android.util.SparseBooleanArray;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.imaging.MediaUtils;
import com.galdenor.cdisplay.settings.AppSettings;

import app.content.CDisplayApp;
import app.media.FileNameParser;
import app.media.MediaVolumes;
import app.media.UriFiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

/**
 * Single instance behind a private constructor, with a read/write lock pair for guarding access to
 * shared state.
 *
 * Opens the comics database and maps its rows to BookEntry objects for listing, syncing and
 * searching.
 */
public class ComicDatabase extends SQLiteOpenHelper {
    /**
     * Pool of recycled BookEntry objects. syncComics, listChildren and loadLocationEntries poll
     * one before creating a new entry, and clearQueue empties it. LinkedBlockingQueue makes
     * polling from several threads consistent.
     */
    private final Queue queue = new LinkedBlockingQueue<>();
    /**
     * Reentrant, so a thread that holds the write lock can take it again and can also take the
     * read lock. syncComics relies on both while it holds the write lock for a whole sync.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    /**
     * Every database access in this class goes through these two locks via lockRead, unlockRead,
     * lockWrite and unlockWrite. Each lock is released in a finally block so that an exception
     * cannot leave it held.
     */
    private final Lock writeLock = rwLock.writeLock(), readLock = rwLock.readLock();
	// Flags raised by onUpgrade and handled once the database is open
	private boolean rescanNeeded = false;
	/**
	 * Raised by upgrade step 12. flushPending then runs removeOrphanCovers and clears the flag.
	 */
	private boolean readingSettingsAdded = false;
	/**
	 * Raised by upgrade steps 9, 12 and 13. flushPending then clears the reading history setting
	 * through AppSettings.clearHistory.
	 */
	private boolean metadataUpdateNeeded = false;
	/**
	 * Raised by upgrade step 13, which adds folder_path. flushPending then runs migrateUris to
	 * fill it and to convert file: paths.
	 */
	private boolean folderPathAdded = false;
	/**
	 * Raised by upgrade step 19, which adds full_uri. flushPending then runs normalizeLocations.
	 */
	private boolean locationUrisUpdated = false;
	/**
	 * Raised by upgrade step 20. flushPending then deletes the cached metas folder.
	 */
	private boolean pendingUpgrade20 = false;
  /**
   * Table name used by some queries; other queries spell "comics" out directly, so renaming the
   * table means changing both.
   */
  private static final String TABLE_NAME = "comics";
  /**
   * Lazily created singleton, set only by getInstance.
   */
  private static ComicDatabase cb;
	
	/**
	 * Bit in locations.flags. isEnabled reports true only while this bit is clear.
	 */
	private static final int LOCATION_FLAG_DISABLED = 4;
	
	/**
	 * Bit in locations.flags. canWrite tests it, and the "(l.flags & 2 = 0)" filter in most
	 * library queries skips locations that have this bit set.
	 */
	private static final int LOCATION_FLAG_READONLY = 2;

    /**
     * Opens the "cdisplay" database at schema version 25. SQLiteOpenHelper calls onCreate for a
     * new file and onUpgrade for an older one.
     */
    private ComicDatabase(Context context) {
        super(context, "cdisplay", null, 25);
    }

    // Pinned entries first, then folders, then primary entries; subpage ranking is applied when requested.
    private static int compareByTimeAsc(final boolean checkSubpages, final int[] subpagesMap, final BookEntry obj1, final BookEntry obj2) {
        // Sort key is the later of added (last_modified in milliseconds) and the file's
        // last-modified time. For example, added 5000 and file time 3000 give 5000.
        long obj1_time = Math.max(obj1.added, obj1.feed.getLastModified());
        long obj2_time = Math.max(obj2.added, obj2.feed.getLastModified());
        // isFavorite is true for entries without a comic row (dbId 0) that are not group feeds.
        // Such entries come before everything else and are ordered only among themselves.
        if (obj1.isFavorite()) {
            if (obj2.isFavorite()) return Long.compare(obj1_time, obj2_time);
            return -1;
        }
        if (obj2.isFavorite()) return 1;
        // Argument order is reversed so that group feeds come first: when obj1 is a FolderFeed and
        // obj2 is not, Boolean.compare(false, true) returns -1.
        int result = Boolean.compare(obj2.isFolderFeed(), obj1.isFolderFeed());
        if (result == 0) {
            // After group feeds, EmptyFileSource separators come before ordinary entries.
            result = Boolean.compare(obj2.isEmptySource(), obj1.isEmptySource());
            if (result == 0) {
                // subpagesMap is indexed by seriesIndex, which is only used in the range 0..2.
                // listEntries passes {1, 0, 1}, so entries with seriesIndex 1 rank 0 and sort
                // ahead of seriesIndex 0 and 2, which both rank 1.
                if (checkSubpages && obj1.seriesIndex >= 0 && obj1.seriesIndex <= 2 && obj2.seriesIndex >= 0 && obj2.seriesIndex <= 2) {
                    result = compareInts(subpagesMap[obj1.seriesIndex], subpagesMap[obj2.seriesIndex]);
                }
                if (result == 0) {
                    // The last tie-breaker puts the older time first.
                    result = Long.compare(obj1_time, obj2_time);
                }
            }
        }
        return result;
    }

    /**
     * Public entry point that delegates to comparePatternedVolume, which orders by parsed series
     * title and numbering.
     */
    public static int compareByPattern(final Pattern prefixPattern, final boolean checkSubpages, final int[] subpagesMap, final BookEntry obj1, final BookEntry obj2) {
        return comparePatternedVolume(prefixPattern, checkSubpages, subpagesMap, obj1, obj2);
    }

    /**
     * Same tiers as compareByTimeAsc, but both favorites and ordinary entries are ordered newest
     * first, by the later of added and last-modified time.
     */
    private static int compareByTimeDesc(final boolean checkSubpages, final int[] subpagesMap, final BookEntry obj1, final BookEntry obj2) {
        long obj1_time = Math.max(obj1.added, obj1.feed.getLastModified());
        long obj2_time = Math.max(obj2.added, obj2.feed.getLastModified());
        if (obj1.isFavorite()) {
            if (obj2.isFavorite()) return Long.compare(obj2_time, obj1_time);
            return -1;
        }
        if (obj2.isFavorite()) return 1;
        int result = Boolean.compare(obj2.isFolderFeed(), obj1.isFolderFeed());
        if (result == 0) {
            result = Boolean.compare(obj2.isEmptySource(), obj1.isEmptySource());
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

    /**
     * Removes the cover image and the metadata file cached for one comic id, such as
     * covers/cover-42.webp and metas/meta-42.bin for id 42. Files that do not exist are skipped.
     */
    private static void deleteCachedFiles(long id) {
        String dir = CDisplayApp.getInstance().getCacheDir().getPath();
        File cover = new File(dir + "/covers/cover-" + Long.toString(id) + ".webp");
        if (cover.exists()) cover.delete();
        File index = new File(dir + "/metas/meta-" + Long.toString(id) + ".bin");
        if (index.exists()) index.delete();
    }

    /**
     * Orders by feed size, smaller first, after the usual favorite, group, separator and status
     * tiers. Favorites are ordered by file name instead. For a FolderFeed, getSize returns the
     * group's summed length.
     */
    private static int compareByTitleAsc(final boolean checkSubpages, final int[] subpagesMap, final BookEntry obj1, final BookEntry obj2) {
        long obj1_time = obj1.feed.getSize();
        long obj2_time = obj2.feed.getSize();
        if (obj1.isFavorite()) {
            if (obj2.isFavorite()) return compareNullable(obj1.feed.getFileName(), obj2.feed.getFileName());
            return -1;
        }
        if (obj2.isFavorite()) return 1;
        int result = Boolean.compare(obj2.isFolderFeed(), obj1.isFolderFeed());
        if (result == 0) {
            result = Boolean.compare(obj2.isEmptySource(), obj1.isEmptySource());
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

    /**
     * Public wrapper for compareByOrder2, which applies only the tiers and has no final
     * tie-breaker.
     */
    public static int compareByOrder(final boolean checkSubpages, final int[] subpagesMap, final BookEntry obj1, final BookEntry obj2) {
        return compareByOrder2(checkSubpages, subpagesMap, obj1, obj2);
    }

    /**
     * Mirror of compareByTitleAsc with larger sizes first. Favorites are still ordered by
     * ascending file name.
     */
    private static int compareByTitleDesc(final boolean checkSubpages, final int[] subpagesMap, final BookEntry obj1, final BookEntry obj2) {
        long obj1_time = obj1.feed.getSize();
        long obj2_time = obj2.feed.getSize();
        if (obj1.isFavorite()) {
            if (obj2.isFavorite()) return compareNullable(obj1.feed.getFileName(), obj2.feed.getFileName());
            return -1;
        }
        if (obj2.isFavorite()) return 1;
        int result = Boolean.compare(obj2.isFolderFeed(), obj1.isFolderFeed());
        if (result == 0) {
            result = Boolean.compare(obj2.isEmptySource(), obj1.isEmptySource());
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

    // Syncs incoming book/folder entries into the local database.
    private void syncComics(List entries, List results, boolean allowRename, boolean checkRename,
            boolean forceRename, boolean collectPending, boolean defaultRightToLeft) {
        // Any Throwable, checked or not, is rethrown unchanged through sneakyThrow, so the method
        // needs no throws clause.
        try {
            // The write lock is held from here to the final finally. The nested lockRead and
            // lockWrite calls below work because the lock is reentrant and a writer may also take
            // the read lock.
            lockWrite();
            SQLiteDatabase writableDatabase = getWritableDatabase();
            // One transaction covers every row written during the sync. It is marked successful in
            // the finally block, so rows written before a failure are kept.
            writableDatabase.beginTransaction();
            // The lookup cursor is kept between entries and requeried when it is a SQLiteCursor.
            Cursor cursor = null;
            // Directory entries that got no row are collected here; loadFolderStats fills in their
            // counters after the loop.
            try {
                // Holds the directory entries that got no row when collectPending is set.
                List pending = new ArrayList();
                int size = entries.size();
                for (int i = 0; i < size; i++) {
                    FtpFileBase file = (FtpFileBase) entries.get(i);
                    // Takes a pooled entry when one is available; the fields below overwrite its
                    // previous values.
                    BookEntry bookEntry = (BookEntry) this.queue.poll();
                    if (bookEntry == null) {
                        bookEntry = new BookEntry();
                    }
                    if (file instanceof FolderFeed) {
                        FolderFeed folderFeed = (FolderFeed) file;
                        bookEntry.feed = file;
                        bookEntry.folder = true;
                        // createdAt is 0 for every group feed built by addGroupFeeds, so dbId
                        // becomes 0. isFavorite stays false because the feed is a FolderFeed.
                        bookEntry.dbId = folderFeed.createdAt;
                        bookEntry.title = folderFeed.getUri().getLastPathSegment();
                        // flagA is the group's comic count and goes into readPages, the same field
                        // loadFolderStats uses for a folder count.
                        bookEntry.readPages = folderFeed.flagA;
                        // countC is the group's pending count and decides the state. 0 gives
                        // seriesIndex 2. Otherwise, read plus started greater than 0 gives
                        // seriesIndex 1 and pageCount equal to that sum minus 1, for example 2
                        // read and 1 started give 2. A sum of 0 gives seriesIndex 0.
                        int countC = folderFeed.countC;
                        if (countC == 0) {
                            bookEntry.seriesIndex = 2;
                            bookEntry.pageCount = -1;
                        } else {
                            int opened = folderFeed.countA + folderFeed.countD;
                            if (opened > 0) {
                                bookEntry.seriesIndex = 1;
                                bookEntry.pageCount = opened - 1;
                            } else {
                                bookEntry.seriesIndex = 0;
                            }
                        }
                        // Same field mapping as loadFolderStats: flagsC holds finished, flagsD
                        // pending, flagsB started, flagsA favorites and rating local copies.
                        bookEntry.flagsC = folderFeed.countA;
                        bookEntry.flagsD = countC;
                        bookEntry.flagsB = folderFeed.countD;
                        bookEntry.flagsA = folderFeed.sortOrder;
                        bookEntry.rating = folderFeed.countB;
                        // hasCover is always false for groups built by addGroupFeeds, so
                        // rightToLeft is false here. checked is set when the group has a favorites
                        // entry.
                        bookEntry.rightToLeft = folderFeed.hasCover;
                        bookEntry.checked = folderFeed.isEmpty;
                        results.add(bookEntry);
                        continue;
                    }
                    // Path key in the same form that findComicId, getComicIds and getLength look
                    // up, so a file finds its row only when its uri builds to exactly this string.
                    String path = UriUtils.buildUriString(file.getUri(), false, true, false);
                    String[] selectionArgs = new String[]{path};
                    // Cursor positions 0 to 15 follow this array. The mapping below puts last_page
                    // into pageCount, page_count into readPages, year into seriesId, status into
                    // seriesIndex, favorite into flagsA and local into coverUri.
                    String[] columns = new String[]{
                            "id", "last_page", "page_count", "serie", "title", "num_start",
                            "num_end", "num_version", "volume", "count", "year", "status",
                            "favorite", "local", "last_modified", "direction"
                    };
                    lockRead();
                    try {
                        // The first file opens the cursor; later files rebind the single path
                        // argument and requery the same SQLiteCursor instead of compiling the
                        // query again.
                        if (cursor == null) {
                            cursor = getReadableDatabase().query("comics", columns, "path = ?", selectionArgs, null, null, null);
                        } else {
                            SQLiteCursor sqliteCursor = (SQLiteCursor) cursor;
                            sqliteCursor.setSelectionArguments(selectionArgs);
                            sqliteCursor.requery();
                        }
                        // With no matching row, the entry keeps its dbId from the constructor or
                        // from its earlier pooled use.
                        if (cursor != null && cursor.moveToFirst()) {
                            bookEntry.dbId = cursor.getInt(0);
                            bookEntry.pageCount = cursor.isNull(1) ? -1 : cursor.getInt(1);
                            bookEntry.readPages = cursor.isNull(2) ? -1 : cursor.getInt(2);
                            bookEntry.feed = file;
                            bookEntry.title = cursor.getString(3);
                            bookEntry.subtitle = cursor.getString(4);
                            bookEntry.issueStart = cursor.getInt(5);
                            bookEntry.issueEnd = cursor.getInt(6);
                            bookEntry.issueMinor = cursor.getInt(7);
                            bookEntry.volumeNumber = cursor.getInt(8);
                            bookEntry.volumeCount = cursor.getInt(9);
                            bookEntry.seriesId = cursor.getInt(10);
                            bookEntry.seriesIndex = cursor.getInt(11);
                            bookEntry.flagsA = cursor.getInt(12);
                            bookEntry.coverUri = UriFiles.parseUri(cursor.getString(13));
                            // last_modified is stored in seconds and multiplied by 1000 to get
                            // milliseconds. A NULL leaves added unchanged.
                            if (!cursor.isNull(14)) {
                                bookEntry.added = 1000L * cursor.getLong(14);
                            }
                            int direction = cursor.getInt(15);
                            // A stored direction of 2 or 4 means right-to-left and any other
                            // positive value left-to-right. A stored 0, or NULL read as 0, falls
                            // back to defaultRightToLeft.
                            bookEntry.rightToLeft = direction > 0 ? direction == 2 || direction == 4 : defaultRightToLeft;
                        }
                    } finally {
                        // Only cursors that cannot be requeried are closed after each file. A
                        // SQLiteCursor stays open and is closed after the loop.
                        if (cursor != null && !(cursor instanceof SQLiteCursor)) {
                            cursor.close();
                            cursor = null;
                        }
                        unlockRead();
                    }
                    // A row found by path is used as it is and no metadata matching is done.
                    long id = bookEntry.dbId;
                    if (id > 0L) {
                        updateEntry(file, bookEntry, id, bookEntry.seriesIndex, bookEntry.added, bookEntry.pageCount, bookEntry.readPages);
                        results.add(bookEntry);
                        continue;
                    }
                    boolean isDirectory = file.isDirectory();
                    // A directory is not inserted when rename checking is off or it cannot be
                    // renamed. Its dbId is set to 0, and when collectPending is set it is queued
                    // for the single loadFolderStats call after the loop.
                    if (isDirectory && (!checkRename || !file.canRename(allowRename, forceRename))) {
                        bookEntry.feed = file;
                        bookEntry.dbId = 0L;
                        if (collectPending) {
                            pending.add(bookEntry);
                        }
                    } else {
                        // Parsers come from a pool and must be recycled, which the finally below
                        // does on every path.
                        FileNameParser metadata = FileNameParser.obtain();
                        try {
                            metadata.parse2(file.getUri());
                            // Builds a WHERE clause that matches a row without a path whose stored
                            // metadata equals the parsed values. This reattaches a comic that was
                            // detached when its file went missing and that now appears under a new
                            // path.
                            List conditions = new ArrayList();
                            List conditionArgs = new ArrayList();
                            conditions.add("path is null");
                            String series = metadata.title;
                            // A missing or empty series must match a NULL serie column, because
                            // "serie = ?" never matches NULL in SQL.
                            if (series != null && !series.isEmpty()) {
                                conditions.add("serie = ?");
                                conditionArgs.add(metadata.title);
                            } else {
                                conditions.add("serie is null");
                            }
                            String title = metadata.subtitle;
                            if (title != null && !title.isEmpty()) {
                                conditions.add("title = ?");
                                conditionArgs.add(metadata.subtitle);
                            } else {
                                conditions.add("title is null");
                            }
                            // With an issue number, start, end and fraction must all match.
                            // Without one, only num_start = -1 is required.
                            if (metadata.issue >= 0) {
                                conditions.add("num_start = ?");
                                conditions.add("num_end = ?");
                                conditions.add("num_version = ?");
                                conditionArgs.add(Integer.toString(metadata.issue));
                                conditionArgs.add(Integer.toString(metadata.issueEnd));
                                conditionArgs.add(Integer.toString(metadata.issueFraction));
                            } else {
                                conditions.add("num_start = -1");
                            }
                            conditions.add("volume = ?");
                            // A volume of 0 or less is looked up as -1, and the year below is
                            // handled the same way.
                            if (metadata.volume > 0) {
                                conditionArgs.add(Integer.toString(metadata.volume));
                            } else {
                                conditionArgs.add("-1");
                            }
                            conditions.add("year = ?");
                            if (metadata.year > 0) {
                                conditionArgs.add(Integer.toString(metadata.year));
                            } else {
                                conditionArgs.add("-1");
                            }
                            // Joins the conditions with " and ". For example, a file with series
                            // "X", no title, issue 3 (end 3, fraction 0), no volume and year 2013
                            // gives "path is null and serie = ? and title is null and num_start =
                            // ? and num_end = ? and num_version = ? and volume = ? and year = ?"
                            // with the arguments X, 3, 3, 0, -1, 2013.
                            StringBuilder builder = new StringBuilder((String) conditions.get(0));
                            for (int index = 1; index < conditions.size(); index++) {
                                builder.append(" and ");
                                builder.append((String) conditions.get(index));
                            }
                            String[] whereArgs = new String[conditionArgs.size()];
                            for (int index = 0; index < conditionArgs.size(); index++) {
                                whereArgs[index] = (String) conditionArgs.get(index);
                            }
                            lockRead();
                            Cursor match = null;
                            try {
                                // Unlike the path lookup, this cursor is opened and closed for
                                // each file, because the WHERE text changes with the parsed
                                // fields.
                                match = getReadableDatabase().query("comics", columns, builder.toString(), whereArgs, null, null, null);
                                if (match != null && match.moveToFirst()) {
                                    bookEntry.dbId = match.getInt(0);
                                    bookEntry.pageCount = match.isNull(1) ? -1 : match.getInt(1);
                                    bookEntry.readPages = match.isNull(2) ? -1 : match.getInt(2);
                                    bookEntry.feed = file;
                                    bookEntry.title = match.getString(3);
                                    bookEntry.subtitle = match.getString(4);
                                    bookEntry.issueStart = match.getInt(5);
                                    bookEntry.issueEnd = match.getInt(6);
                                    bookEntry.issueMinor = match.getInt(7);
                                    bookEntry.volumeNumber = match.getInt(8);
                                    bookEntry.volumeCount = match.getInt(9);
                                    bookEntry.seriesId = match.getInt(10);
                                    bookEntry.seriesIndex = match.getInt(11);
                                    bookEntry.flagsA = match.getInt(12);
                                    bookEntry.coverUri = UriFiles.parseUri(match.getString(13));
                                    if (!match.isNull(14)) {
                                        bookEntry.added = match.getLong(14) * 1000L;
                                    }
                                    int direction = match.getInt(15);
                                    bookEntry.rightToLeft = direction == 2 || direction == 4;
                                }
                            } finally {
                                if (match != null) {
                                    match.close();
                                }
                                unlockRead();
                            }
                            if (bookEntry.dbId > 0L) {
                                // A row without a path matched the parsed metadata: attach this file to it.
                                String[] updateArgs = new String[]{path, MediaUtils.normalizeAppUri(file.getUri()),
                                        MediaUtils.getParentUri(file.getUri()),
                                        MediaUtils.getFileNameWithoutExtension(file.getUri()),
                                        Integer.toString(file.getFileType()), metadata.folder,
                                        Long.toString(bookEntry.dbId)};
                                // The write lock from the start of syncComics is still held here.
                                // Each lockWrite is paired with its own unlockWrite.
                                lockWrite();
                                try {
                                    getWritableDatabase().execSQL("update comics set path = ?, order_path = ?, folder_path = ?, search_name = ?, loc_type = ?, folder = ? where id = ?", updateArgs);
                                } finally {
                                    unlockWrite();
                                }
                                updateEntry(file, bookEntry, bookEntry.dbId, bookEntry.seriesIndex, bookEntry.added, bookEntry.pageCount, bookEntry.readPages);
                                results.add(bookEntry);
                                continue;
                            }
                            // No row matched by path or by metadata, so a new row is inserted with
                            // status 0, favorite 0 and the parsed metadata. The entry gets the
                            // same values so that it can be shown without reading the row back.
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("path", path);
                            bookEntry.feed = file;
                            contentValues.put("serie", metadata.title);
                            bookEntry.title = metadata.title;
                            contentValues.put("title", metadata.subtitle);
                            bookEntry.subtitle = metadata.subtitle;
                            contentValues.put("num_start", Integer.valueOf(metadata.issue));
                            bookEntry.issueStart = metadata.issue;
                            contentValues.put("num_end", Integer.valueOf(metadata.issueEnd));
                            bookEntry.issueEnd = metadata.issueEnd;
                            contentValues.put("num_version", Integer.valueOf(metadata.issueFraction));
                            bookEntry.issueMinor = metadata.issueFraction;
                            contentValues.put("volume", Integer.valueOf(metadata.volume));
                            bookEntry.volumeNumber = metadata.volume;
                            contentValues.put("count", Integer.valueOf(metadata.total));
                            bookEntry.volumeCount = metadata.total;
                            contentValues.put("year", Integer.valueOf(metadata.year));
                            // The parsed year goes into seriesId, matching how rows read from the
                            // cursor map year.
                            bookEntry.seriesId = metadata.year;
                            // archiveType gives 0 for directories, 1 for zip, rar, 7z and tar, 3
                            // for pdf and 2 for anything else. refreshComics later uses this
                            // category to drop disabled kinds.
                            contentValues.put("category", Integer.valueOf(archiveType(file.getFileName(), file.isDirectory())));
                            contentValues.put("status", Integer.valueOf(0));
                            bookEntry.seriesIndex = 0;
                            contentValues.put("favorite", Integer.valueOf(0));
                            bookEntry.flagsA = 0;
                            contentValues.put("loc_type", Integer.valueOf(file.getFileType()));
                            contentValues.put("length", Long.valueOf(file.getSize()));
                            contentValues.put("date", Long.valueOf(file.getLastModified()));
                            contentValues.put("order_path", MediaUtils.normalizeAppUri(file.getUri()));
                            contentValues.put("folder_path", MediaUtils.getParentUri(file.getUri()));
                            contentValues.put("search_name", MediaUtils.getFileNameWithoutExtension(file.getUri()));
                            contentValues.put("folder", metadata.folder);
                            lockWrite();
                            try {
                                // insert returns -1 on failure. The entry is still added to
                                // results, but updateEntry is not called because the id is not
                                // positive.
                                bookEntry.dbId = getWritableDatabase().insert("comics", null, contentValues);
                            } finally {
                                unlockWrite();
                            }
                        } finally {
                            metadata.recycle();
                        }
                    }
                    long newId = bookEntry.dbId;
                    if (newId > 0L) {
                        updateEntry(file, bookEntry, newId, 0, 0L, -1, bookEntry.readPages);
                    }
                    results.add(bookEntry);
                }
                // Fills in counters for the collected directories with one reused cursor. When
                // collectPending is false the list is empty and nothing is queried.
                loadFolderStats(pending, false);
            } finally {
                // The cursor is closed first. Then the transaction is committed and ended, and
                // only after that is the write lock released, so no other thread can take the lock
                // while the transaction is still open.
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                } finally {
                    writableDatabase.setTransactionSuccessful();
                    writableDatabase.endTransaction();
                    unlockWrite();
                }
            }
        } catch (Throwable th) {
            // sneakyThrow never returns, because it throws. The throw keyword here only satisfies
            // the compiler.
            throw sneakyThrow(th);
        }
    }

    // Queries comic rows for simple or metadata-based search text.
    private List searchComics(String query) {
        // Returns at most 100 comics, each under a location whose flag bit 2 is clear.
        ArrayList list = new ArrayList();
        List conditions = new ArrayList();
        List conditionArgs = new ArrayList();
        // Full-text mode matches search_name with LIKE, turning each space into a wildcard: "dark
        // knight" becomes "%dark%knight%".
        if (AppSettings.isFullTextSearch(CDisplayApp.getInstance())) {
            conditions.add("path is not null");
            conditions.add("search_name like ?");
            // The subquery keeps rows whose path starts with some location's uri cut before its
            // first '?'. glob is case-sensitive. Inside the subquery, path is the comics column,
            // because locations has no column with that name.
            conditions.add("(select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0");
            conditionArgs.add("%" + query.replace(' ', '%') + "%");
        } else {
            // Otherwise the query text is parsed like a file name, and each recognized field adds
            // one condition.
            FileNameParser metadata = FileNameParser.obtain();
            try {
                metadata.parsePath(query);
                conditions.add("path is not null");
                String series = metadata.title;
                if (series != null && !series.isEmpty()) {
                    conditions.add("(serie like ? or title like ?)");
                    String pattern = "%" + metadata.title.replace(" ", "%") + "%";
                    conditionArgs.add(pattern);
                    conditionArgs.add(pattern);
                }
                // The issue condition keeps rows whose stored range covers the parsed range: a
                // query for issue 5 matches a row for issues 1 to 10.
                if (metadata.issue >= 0 && metadata.issueEnd >= 0) {
                    conditions.add("num_start <= ?");
                    conditions.add("num_end >= ?");
                    conditionArgs.add(Integer.toString(metadata.issue));
                    conditionArgs.add(Integer.toString(metadata.issueEnd));
                }
                if (metadata.volume > 0) {
                    conditions.add("volume = ?");
                    conditionArgs.add(Integer.toString(metadata.volume));
                }
                if (metadata.year > 0) {
                    conditions.add("year = ?");
                    conditionArgs.add(Integer.toString(metadata.year));
                }
                conditions.add("(select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0");
            } finally {
                metadata.recycle();
            }
        }
        // Both branches add "path is not null", so this branch always runs.
        if (conditions.size() > 0) {
            StringBuilder builder = new StringBuilder((String) conditions.get(0));
            for (int index = 1; index < conditions.size(); index++) {
                builder.append(" and ");
                builder.append((String) conditions.get(index));
            }
            String[] whereArgs = new String[conditionArgs.size()];
            for (int index = 0; index < conditionArgs.size(); index++) {
                whereArgs[index] = (String) conditionArgs.get(index);
            }
            String[] columns = new String[]{"path", "length", "date"};
            lockRead();
            Cursor cursor = null;
            try {
                cursor = getReadableDatabase().query("comics c", columns, builder.toString(), whereArgs, null, null, null);
                if (cursor != null) {
                    // The limit of 100 stops reading after the hundredth row.
                    readEntries(list, cursor, 100);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                unlockRead();
            }
        }
        return list;
    }

    // Compares optional strings using the supplied comic metadata pattern.
    private static int compareWithPattern(String first, String second, Pattern pattern) {
        // Null names sort after non-null ones, and two nulls are equal.
        if (first != null) {
            return second != null ? FileNameParser.compareNames(first, second, pattern, true) : -1;
        } else {
            if (second != null) {
                return 1;
            }
            return 0;
        }
    }

    // Finds comics with a field matching the provided value.
    private List findComicsByField(String column, String value) {
        // column is pasted into the SQL text. The only caller, FolderFeed.list, passes "folder" or
        // "serie". The value itself is bound as an argument.
        ArrayList list = new ArrayList();
        String[] selectionArgs = new String[]{value};
        lockRead();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select path, length, date from comics c where path is not null and " + column + " = ? and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0", selectionArgs);
            if (cursor != null) {
                readEntries(list, cursor, 0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            unlockRead();
        }
        return list;
    }

    // Finds all comics with a path whose local column is set.
    private List findAllLocalComics() {
        // Lists comics that have a local copy. Unlike the other feeds, it does not check the rows
        // against locations.
        ArrayList list = new ArrayList();
        lockRead();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select path, length, date from comics c where path is not null and local is not null", null);
            if (cursor != null) {
                readEntries(list, cursor, 0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            unlockRead();
        }
        return list;
    }

  private void unlockRead() {
    readLock.unlock();
  }

  private void lockWrite() {
    writeLock.lock();
  }

  /**
   * Creates the singleton on the first call. Later calls return it and ignore their context.
   */
  public static synchronized ComicDatabase getInstance(Context context) {
    if(cb==null)
      cb = new ComicDatabase(context);
    return cb;
  }

  /**
   * Lists finished comics (status 2) under a location whose flag bit 2 is clear.
   */
  private List loadCompletedComics() {
    ArrayList arrayList = new ArrayList();
    SQLiteDatabase readableDatabase = getReadableDatabase();
    Cursor query = null;

    String str = "path is not null and status = 2 and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0";

    lockRead();
    try {
      query = readableDatabase.query(TABLE_NAME, new String[]{"path", "length", "date"}, str, null, null, null, null);
      if (query != null ) {
        readEntries(arrayList, query, 0);
        query.close();
      }
    } finally {
      if (query != null) {
        query.close();
      }
      unlockRead();
    }
    return arrayList;
  }

  /**
   * Lists started comics (status above 0 with a last page). When suggestions are enabled, it also
   * lists the next unread issue of each series.
   */
  private List loadInProgressComics() {
    ArrayList arrayList = new ArrayList();
    SQLiteDatabase readableDatabase = getReadableDatabase();
    Cursor query = null;
    Cursor nextQuery = null;

    lockRead();
    try {
      query = readableDatabase.query(TABLE_NAME, new String[]{"path", "length", "date"}, "path is not null and status > 0 and last_page is not null", null, null, null, null);
      if (query != null) {
        readEntries(arrayList, query, 0);
        query.close();
      }
      // Optionally add the unread issue that follows the last read one of a series
      CDisplayApp app = CDisplayApp.getInstance();
      if (AppSettings.isMakeSuggestions(app)) {
        if (AppSettings.isFindNextComicInFolder(app)) {
          // Per series and folder, takes the highest num_end and the highest volume among finished
          // rows. It then picks unread rows in the same series and folder that come exactly one
          // after: if issues up to 7 are finished, an unread issue 8 is added.
          nextQuery = readableDatabase.rawQuery("select path, length, date from comics c left join (select serie, folder_path, max(num_end) as num_end, max(volume) as volume from comics where status = 2 group by serie, folder_path) as r on r.serie = c.serie and r.folder_path = c.folder_path where path is not null and c.status = 0 and ((r.num_end >= 0 and c.num_start = r.num_end + 1) or (r.volume >= 0 and c.volume = r.volume + 1)) and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0",
              null);
        } else {
          // Without the folder setting, finished rows are grouped by series, folder and year, and
          // an unread row matches on the same series plus either the same year or the same folder.
          nextQuery = readableDatabase.rawQuery("select path, length, date from comics c left join (select serie, year, folder_path, max(num_end) as num_end, max(volume) as volume from comics where status = 2 group by serie, folder_path, year) as r on r.serie = c.serie and (r.year = c.year or r.folder_path = c.folder_path) where path is not null and c.status = 0 and ((r.num_end >= 0 and c.num_start = r.num_end + 1) or (r.volume >= 0 and c.volume = r.volume + 1)) and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0",
              null);
        }
      }
      // The suggestions are unread (status 0) and the first query returned status above 0, so no
      // row is listed twice.
      if (nextQuery != null) {
        readEntries(arrayList, nextQuery, 0);
      }
    } finally {
      if (query != null) {
        query.close();
      }
      if (nextQuery != null) {
        nextQuery.close();
      }
      unlockRead();
    }
    return arrayList;
  }

  /**
   * Finds the comic whose order_path comes just after (or just before) the given uri across every
   * visible location, using plain text order.
   */
  private ComicItem findAdjacentComic(Uri uri, boolean forward) {
    StringBuilder builder = new StringBuilder();
    ArrayList fields = new ArrayList();

    builder.append("select c.id, c.path, c.local from ").append(TABLE_NAME).append(" c where c.order_path is not null and ");
    builder.append("(select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 ").append("and c.order_path ");
    if(forward)
      builder.append("> ? ");
    else
      builder.append("< ? ");
    // The uri is normalized and then decoded before it is compared with the stored order_path
    // values.
    fields.add(Uri.decode(MediaUtils.normalizeAppUri(uri)));
    if (forward) {
      builder.append("order by c.order_path ");
    } else {
      builder.append("order by c.order_path desc ");
    }
    builder.append("limit 1");
    return queryOne(builder.toString(), fields);
  }

  /**
   * Binds NULL when the value is null; SQLiteStatement.bindString rejects null.
   */
  private void bindOptionalString(SQLiteStatement statement, int index, String value) {
    if (value != null) {
      statement.bindString(index, value);
    } else {
      statement.bindNull(index);
    }
  }

  /**
   * Lists unread comics (status 0) under a location whose flag bit 2 is clear.
   */
  private List loadUnreadComics() {
    List items = new ArrayList();
    SQLiteDatabase readableDatabase = getReadableDatabase();
    Cursor query  = null;
    String str = "path is not null and status = 0 and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0";
    lockRead();

    try {
      query = readableDatabase.query(TABLE_NAME, new String[]{"path", "length", "date"}, str, null, null, null, null);
      if (query != null) {
        readEntries(items, query, 0);
        query.close();
      }
    } finally {
      if (query != null) {
        query.close();
      }
      unlockRead();
    }
    return items;
  }

  /**
   * Search by folder name: groups whose folder value contains path, with the favorite mark from
   * favorites of type 2.
   */
  private List loadFolderComics(String path) {
    return queryGroups(new ArrayList(), "folder", "folder", path, 2, false);
  }

  /**
   * Search by series name: groups whose serie value contains series, with the favorite mark from
   * favorites of type 1.
   */
  private List loadSeriesComics(String series) {
    return queryGroups(new ArrayList(), "serie", "series", series, 1, false);
  }

  /**
   * Builds a uri from its parts. str2 is a host that may be followed by path segments, and the
   * port is inserted after the host: ("smb", "nas/share", 445, ...) gives the authority
   * "nas:445/share". A port of 0 or less is left out, and an empty host gives an empty authority.
   */
  public static Uri.Builder buildUri(String str, String str2, int i, String path, String str4) {
    Uri.Builder builder = new Uri.Builder();
    builder.scheme(str);
    StringBuilder authority = new StringBuilder();
    if (str2 != null) {
      String[] strArrS0 = str2.split("/");
      for (int i3 = 0; i3 < strArrS0.length; i3++) {
        if (i3 == 0) {
          authority.append(strArrS0[i3]);
          if (i > 0) {
            authority.append(":");
            authority.append(i);
          }
        } else {
          authority.append('/');
          authority.append(strArrS0[i3]);
        }
      }
    }
    if (authority.length() > 0) {
      builder.encodedAuthority(authority.toString());
    } else {
      builder.authority("");
    }
    // For file uris whose file exists, the path is replaced by its canonical form. If resolving it
    // throws, the given path is used.
    if (UriUtils.isFileScheme(str)) {
      File file = new File(path);
      if (file.exists()) {
        try {
          builder.path(file.getCanonicalPath());
        } catch (IOException e) {
          builder.path(path);
        }
      } else {
        builder.path(path);
      }
    } else {
      builder.path(path);
    }
    if (str4 != null) {
      builder.encodedQuery(str4);
    }
    return builder;
  }

  /**
   * Rewrites every location whose canonical uri differs from its stored uri. The write lock is
   * taken for each update separately.
   */
  private void normalizeLocations() {
    Iterator locations = getLocations(false).iterator();
    while (locations.hasNext()) {
      Location location = (Location) locations.next();
      location.normalizedUri = UriUtils.toCanonicalUri(location.uri);
      if (!location.normalizedUri.equals(location.uri)) {
        String[] strArr = {UriUtils.buildUriString(location.normalizedUri, true, true, false),
            Long.toString(location.id)};
        lockWrite();
        try {
          getWritableDatabase().execSQL("update locations set uri = ? where id = ?", strArr);
        } finally {
          unlockWrite();
        }
      }
    }
  }

  private void migrateUris(SQLiteDatabase database) {
    Object[] comicArgs = new Object[4];
    Object[] folderArgs = new Object[2];
    List portableVolumes = MediaVolumes.listVolumes(CDisplayApp.getInstance());
    Cursor rawQuery = null;
    try {
      rawQuery = database.rawQuery("select id, path from comics where path is not null", null);
      if (rawQuery != null && rawQuery.moveToFirst()) {
        do {
          String string = rawQuery.getString(1);
          Uri parse = Uri.parse(string);
          if ("file".equals(parse.getScheme())) {
            Uri uriFromFileUri = SafFile.fromFileUri(CDisplayApp.getInstance(), parse, portableVolumes);
            if (uriFromFileUri != null) {
              // The second argument is true when the stored path ends in '/' or has no extension.
              comicArgs[0] = UriUtils.buildUriString(uriFromFileUri, string.endsWith("/") || MediaUtils.getExtension(string).isEmpty(), false, false);
              comicArgs[1] = MediaUtils.normalizeAppUri(uriFromFileUri);
              comicArgs[2] = MediaUtils.getParentUri(uriFromFileUri);
              comicArgs[3] = rawQuery.getString(0);
            } else {
              comicArgs[0] = null;
              comicArgs[1] = null;
              comicArgs[2] = null;
              comicArgs[3] = rawQuery.getString(0);
            }
            database.execSQL("update comics set path = ?, order_path = ?, folder_path = ? where id = ?", comicArgs);
          } else {
            folderArgs[0] = MediaUtils.getParentUri(parse);
            folderArgs[1] = rawQuery.getString(0);
            database.execSQL("update comics set order_path = ?, folder_path = ? where id = ?", folderArgs);
          }
        } while (rawQuery.moveToNext());
      }
    } catch (Throwable th) {
      th.printStackTrace();
    } finally {
      if (rawQuery != null) {
        rawQuery.close();
      }
    }
    // Location uris with no matching uri are left unchanged.
    Object[] objArr = new Object[2];
    Cursor cursor = null;
    try {
      cursor = database.rawQuery("select id, uri from locations where uri like 'file://%'", null);
      if (cursor != null && cursor.moveToFirst()) {
        do {
          Uri uri = Uri.parse(cursor.getString(1));
          Uri uriFromFileUri2 = SafFile.fromFileUri(CDisplayApp.getInstance(), uri, portableVolumes);
          if (uriFromFileUri2 != null) {
            objArr[0] = UriUtils.buildUriString(uriFromFileUri2, true, false, false);
            objArr[1] = cursor.getString(0);
            database.execSQL("update locations set uri = ? where id = ?", objArr);
          }
        } while (cursor.moveToNext());
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Deletes the whole metas cache folder, so metadata is rebuilt on demand.
   */
  private void clearMetaCache() {
    MediaUtils.deleteRecursively(CDisplayApp.getInstance().getCacheDir().getPath() + "/metas", true);
  }

  /**
   * Handles files in the cache "comics" folder named "<id>.<ext>", for example "42.cbz" gives id
   * 42. The file is copied to the document uri resolved from row 42's path and that location is
   * stored in local. A failed copy deletes the file, and a name that does not parse as a number is
   * deleted too.
   */
  private void removeOrphanCovers(SQLiteDatabase database) {
    try {
      CDisplayApp app = CDisplayApp.getInstance();
      File file = new File(app.getCacheDir().getPath() + "/comics");
      if (!file.exists()) {
        return;
      }
      File[] listFiles = file.listFiles();
      if (listFiles == null) {
        return;
      }
      int i = 0;
      while (true) {
        if (i >= listFiles.length) {
          break;
        }
        File file2 = listFiles[i];
        String str2 = file2.getName();
        // 46 is the char code of '.', so the id is the name up to its last dot.
        String idString = str2.substring(0, str2.lastIndexOf(46));
        Cursor cursor = null;
        try {
          long j = Long.parseLong(idString);
          String[] args = new String[]{idString};
          cursor = database.rawQuery("select path from comics where id = ?", args);
          if (cursor != null) {
            if (cursor.moveToFirst()) {
              String str3 = cursor.getString(0);
              cursor.close();
              cursor = null;
              Uri resolveDocumentUri = app.resolveDocumentUri(Uri.parse(str3), null);
              if (resolveDocumentUri != null) {
                if (UriFiles.copyFileToUri(app, file2, resolveDocumentUri)) {
                  database.execSQL("update comics set local = ? where id = ?", new Object[]{resolveDocumentUri.getPath(), Long.valueOf(j)});
                } else {
                  file2.delete();
                }
              }
            }
          }
        } catch (NumberFormatException e) {
          file2.delete();
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
        i++;
      }
    } catch (Throwable th) {
      // any other failure silently ends the cleanup
    }
  }

  /**
   * Parses every stored path again and rewrites the metadata and ordering columns with one
   * compiled statement in one transaction. The transaction is committed in finally, so rows
   * updated before an error are kept.
   */
  private void rebuildComicIndex(SQLiteDatabase database) {
    FileNameParser parser = FileNameParser.obtain();
    Cursor rawQuery = null;
    SQLiteStatement sQLiteStatement = null;
    try {
      database.beginTransaction();
      sQLiteStatement = database.compileStatement("update comics set serie = ?, folder = ?, title = ?, num_start = ?, num_end = ?, num_version = ?, volume = ?, count = ?, year = ?, order_path = ?, folder_path = ?, search_name = ? where id = ?");
      rawQuery = database.rawQuery("select id, path from comics where path is not null", null);
      if (rawQuery != null && rawQuery.moveToFirst()) {
        do {
          Uri uri = Uri.parse(rawQuery.getString(1));
          parser.parse2(uri);
          bindOptionalString(sQLiteStatement, 1, parser.title);
          bindOptionalString(sQLiteStatement, 2, parser.folder);
          bindOptionalString(sQLiteStatement, 3, parser.subtitle);
          sQLiteStatement.bindLong(4, parser.issue);
          sQLiteStatement.bindLong(5, parser.issueEnd);
          sQLiteStatement.bindLong(6, parser.issueFraction);
          sQLiteStatement.bindLong(7, parser.volume);
          sQLiteStatement.bindLong(8, parser.total);
          sQLiteStatement.bindLong(9, parser.year);
          bindOptionalString(sQLiteStatement, 10, MediaUtils.normalizeAppUri(uri));
          bindOptionalString(sQLiteStatement, 11, MediaUtils.getParentUri(uri));
          bindOptionalString(sQLiteStatement, 12, MediaUtils.getFileNameWithoutExtension(uri));
          bindOptionalString(sQLiteStatement, 13, rawQuery.getString(0));
          sQLiteStatement.execute();
        } while (rawQuery.moveToNext());
      }
    } catch (Throwable th) {
      th.printStackTrace();
    } finally {
      if (rawQuery != null) {
        rawQuery.close();
      }
      if (sQLiteStatement != null) {
        sQLiteStatement.close();
      }
      database.setTransactionSuccessful();
      database.endTransaction();
      parser.recycle();
    }
  }

  /**
   * Reads path, length and date rows and hands each one to UriUtils.collectEntries. The list3list
   * value it returns is passed back in on the next row. A positive i stops after i rows, and 0
   * reads every row.
   */
  private void readEntries(List list, Cursor cursor, int i) {
    if (cursor.moveToFirst()) {
      List list3list = null;

      int o = 0;
      do {
        Uri path = Uri.parse(cursor.getString(0));
        ++o;

        list3list = UriUtils.collectEntries(this, list3list, list, path
            , cursor.getLong(1), cursor.getLong(2));

        if (i > 0 && o == i) {
          break;
        }
      } while (cursor.moveToNext());
    }
  }

  /**
   * Category stored with each comic: 0 directory, 1 zip, rar, 7z or tar, 2 any other extension, 3
   * pdf. refreshComics compares these values with the folder, archive and pdf settings.
   */
  public static int archiveType(String fileName, boolean isDirectory) {
    if (isDirectory) {
      return 0;
    }
    switch (MediaUtils.getExtension(fileName)) {
      case "zip":
        return 1;
      case "rar":
        return 1;
      default:
        return 2;
      case "pdf":
        return 3;
      case "7z":
        return 1;
      case "tar":
        return 1;
    }
  }

  /**
   * Last fallback of lookupFromFiles: the first comic of the next (or previous) series name in the
   * same folder, by text order of serie. Going backward, num_end is used instead of num_start.
   */
  private ComicItem findNextInSeries(String folderPath, FileNameParser fileNameParser, boolean forward) {
    StringBuilder sb = new StringBuilder();
    ArrayList arrayList = new ArrayList();

    sb.append("select c.id, c.path, c.local from ").append(TABLE_NAME).append(" c where c.path is not null and ");
    sb.append("(select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 ").append("and c.folder_path == ? and c.serie ");
    arrayList.add(folderPath);
    arrayList.add(fileNameParser.title);
    if (forward) {
        sb.append("> ? ");
    } else {
      sb.append("< ? ");
    }
    if (forward) {
      sb.append("order by c.serie, c.volume, c.num_start, c.num_version ");
    } else {
      sb.append("order by c.serie desc, c.volume desc, c.num_end desc, c.num_version desc ");
    }
    sb.append("limit 1");
    return queryOne(sb.toString(), arrayList);
  }

  /**
   * Middle fallback of lookupFromFiles: the same folder and series but a later year, or an earlier
   * year above 0, starting from that year's first (or last) issue.
   */
  private ComicItem findNeighborByOrderPath(String folderPath, FileNameParser fileNameParser, boolean forward) {
    StringBuilder sb = new StringBuilder();
    ArrayList arrayList = new ArrayList();

    sb.append("select c.id, c.path, c.local from ").append(TABLE_NAME).append(" c where c.path is not null and ");
    sb.append("(select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 ").append("and folder_path == ? and c.serie == ? and c.year ");
    arrayList.add(folderPath);
    arrayList.add(fileNameParser.title);
    arrayList.add(Integer.toString(fileNameParser.year));
    if (forward) {
      sb.append("> ? ");
    } else {
      sb.append("< ? and c.year > 0 ");
    }
    if (forward) {
      sb.append("order by c.year, c.volume, c.num_start, c.num_version ");
    } else {
      sb.append("order by c.year desc, c.volume desc, c.num_end desc, c.num_version desc ");
    }
    sb.append("limit 1");
    return queryOne(sb.toString(), arrayList);
  }

  /**
   * Returns the id of the row with this exact path, or 0 when there is none.
   */
  private long findComicId(Uri uri) {
    String[] columns = {"id"};
    String[] args = {UriUtils.buildUriString(uri, false, true, false)};
    lockRead();
    Cursor cursor = null;
    try {
      cursor = getReadableDatabase().query(TABLE_NAME, columns, "path = ?", args, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        return cursor.getLong(0);
      }
      return 0L;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      unlockRead();
    }
  }

  /**
   * Lists the entries of uri and releases each one with keepCover false. Only an IOException from
   * the listing gives false. An unknown app host (null listing) still gives true.
   */
  private boolean releaseEntries(Uri uri) {
    List entries;
    try {
      entries = listEntries(uri, false, 0, false, false, false, true, true, false, false, null);
    } catch (IOException e) {
      return false;
    }
    if (entries != null) {
      for (int i = 0; i < entries.size(); i++) {
        ((BookEntry) entries.get(i)).release(false);
      }
    }
    return true;
  }

  /**
   * The columns must come in this order: key, count, read, reading, unread, new, local, last date,
   * added date, and a cover column whose non-null value sets isEmpty.
   */
  private void addGroupFeeds(List list, Cursor cursor, String group) {
    // A non-null favorite column (index 9) means the group has a favorites entry, and isEmpty
    // carries that to BookEntry.checked.
    if (cursor != null && cursor.moveToFirst()) {
      do {
        // groups without any comic are skipped
        if (cursor.getInt(1) > 0) {
          Uri uri = MediaUtils.buildAppUriWithPath("app", group, cursor.getString(0));
          FolderFeed feed = new FolderFeed(uri);
          feed.flagA = cursor.getInt(1);
          feed.sortOrder = cursor.getInt(2);
          feed.countC = cursor.getInt(3);
          feed.countD = cursor.getInt(4);
          feed.countA = cursor.getInt(5);
          feed.countB = cursor.getInt(6);
          feed.updatedAt = cursor.getLong(7);
          feed.lastModified = cursor.getLong(8);
          if (!cursor.isNull(9)) {
            feed.isEmpty = true;
          }
          // syncComics copies createdAt into dbId and hasCover into rightToLeft, so every group
          // entry gets dbId 0 and left-to-right.
          feed.createdAt = 0L;
          feed.hasCover = false;
          list.add(feed);
        }
      } while (cursor.moveToNext());
    }
  }

  /**
   * Three-way integer comparison giving -1, 0 or 1.
   */
  private static int compareInts(int a, int b) {
    if (a < b) {
      return -1;
    }
    return a == b ? 0 : 1;
  }

  /**
   * Compares names through FileNameParser.compare; non-null sorts before null.
   */
  private static int compareNullable(String s, String s2) {
    if (s != null) {
      if (s2 != null) {
        return FileNameParser.compare(s, s2, true);
      }
      return -1;
    }
    if (s2 != null) {
      return 1;
    }
    return 0;
  }

  /**
   * Public sort entry point that delegates to compareByTimeDesc: newest of added and last-modified
   * first.
   */
  public static int compareName(final boolean reverse, final int[] order, final BookEntry left, final BookEntry right) {
    return compareByTimeDesc(reverse, order, left, right);
  }

  /**
   * Public sort entry point that delegates to compareByTitleAsc: smallest size first.
   */
  public static int compareDate(final boolean reverse, final int[] order, final BookEntry left, final BookEntry right) {
    return compareByTitleAsc(reverse, order, left, right);
  }

  /**
   * Public sort entry point that delegates to compareByDateDesc: newest file last-modified time
   * first.
   */
  public static int compareOrder(final boolean reverse, final int[] order, final BookEntry left, final BookEntry right) {
    return compareByDateDesc(reverse, order, left, right);
  }

  /**
   * Public sort entry point that delegates to compareByTitleDesc: largest size first.
   */
  public static int compareSize(final boolean reverse, final int[] order, final BookEntry left, final BookEntry right) {
    return compareByTitleDesc(reverse, order, left, right);
  }

	private void lockRead() {
		readLock.lock();
	}

	private void unlockWrite() {
		writeLock.unlock();
	}

	/**
	 * Index names follow "<table>_<column>_index", for example comics_path_index. IF NOT EXISTS
	 * lets onCreate and the upgrade steps create the same index without failing.
	 */
	private void createIndex(SQLiteDatabase db, String tableName, String columnName, boolean unique) {
		db.execSQL(String.format(Locale.US, unique ? "CREATE UNIQUE INDEX IF NOT EXISTS %1$s_%2$s_index on %1$s(%2$s);"
				: "CREATE INDEX IF NOT EXISTS %1$s_%2$s_index on %1$s(%2$s);", tableName, columnName));
	}

	/**
	 * resolveComic's first choice: the neighbour in the same series sharing the year or the
	 * folder. Going forward it takes a later issue in the same volume, the same end issue with a
	 * higher fraction, or any later volume. For vol 2 #5-6 that is vol 2 with num_end above 6, or
	 * vol 3 and up. When the parser found no series, the null argument makes queryOne return null.
	 */
	private ComicItem findNeighborInSeries(String folderPath, FileNameParser metadata, boolean next) {
		StringBuilder sb = new StringBuilder();
		ArrayList<String> args = new ArrayList<>();
		sb.append("select c.id, c.path, c.local from comics c where c.path is not null and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, " +
				"ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and c.serie == ? and (c.year == ? or c.folder_path == ?) ");
		args.add(metadata.title);
		args.add(Integer.toString(metadata.year));
		args.add(folderPath);

		if (next) {
			sb.append("and ((c.num_end > ? and c.volume = ?) or (c.num_end = ? and c.num_version > ? and volume = ?) or c.volume > ?) order by c.volume, c.num_start, c.num_version ");
			args.add(Integer.toString(metadata.issueEnd));
			args.add(Integer.toString(metadata.volume));
			args.add(Integer.toString(metadata.issueEnd));
			args.add(Integer.toString(metadata.issueFraction));
			args.add(Integer.toString(metadata.volume));
			args.add(Integer.toString(metadata.volume));
		} else {
			sb.append("and ((c.num_end < ? and c.volume = ?) or (c.num_end = ? and c.num_version < ? and volume = ?) or c.volume < ?) order by c.volume desc, c.num_end desc, c.num_version desc ");
			args.add(Integer.toString(metadata.issue));
			args.add(Integer.toString(metadata.volume));
			args.add(Integer.toString(metadata.issue));
			args.add(Integer.toString(metadata.issueFraction));
			args.add(Integer.toString(metadata.volume));
			args.add(Integer.toString(metadata.volume));
		}

		sb.append("limit 1");

		return queryOne(sb.toString(), args);
	}

	/**
	 * lookupFromFiles' first choice: the same rules as findNeighborInSeries, but limited to the
	 * folder, and when a year is known to rows with that year or with no year (-1).
	 */
	private ComicItem findNeighborInFolderYear(String folderPath, FileNameParser metadata, boolean next) {
		StringBuilder sb = new StringBuilder();
		ArrayList<String> args = new ArrayList<>();
		sb.append("select c.id, c.path, c.local from comics c where c.path is not null and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, " +
				"ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and c.folder_path == ? and c.serie == ? ");
		args.add(folderPath);
		args.add(metadata.title);
		if (metadata.year > 0) {
			sb.append("and c.year in (-1, ?) ");
			args.add(Integer.toString(metadata.year));
		}

		if (next) {
			sb.append("and ((c.num_end > ? and c.volume = ?) or (c.num_end = ? and c.num_version > ? and volume = ?) or c.volume > ?) order by c.volume, c.num_start, c.num_version ");
			args.add(Integer.toString(metadata.issueEnd));
			args.add(Integer.toString(metadata.volume));
			args.add(Integer.toString(metadata.issueEnd));
			args.add(Integer.toString(metadata.issueFraction));
			args.add(Integer.toString(metadata.volume));
			args.add(Integer.toString(metadata.volume));
		} else {
			sb.append("and ((c.num_end < ? and c.volume = ?) or (c.num_end = ? and c.num_version < ? and volume = ?) or c.volume < ?) order by c.volume desc, c.num_end desc, c.num_version desc ");
			args.add(Integer.toString(metadata.issue));
			args.add(Integer.toString(metadata.volume));
			args.add(Integer.toString(metadata.issue));
			args.add(Integer.toString(metadata.issueFraction));
			args.add(Integer.toString(metadata.volume));
			args.add(Integer.toString(metadata.volume));
		}

		sb.append("limit 1");

		return queryOne(sb.toString(), args);
	}

	/**
	 * Fallback used only when the current file has a year: the same series in the nearest later
	 * (or earlier, above 0) year, in any folder.
	 */
	private ComicItem findNeighborByYear(FileNameParser metadata, boolean next) {
		StringBuilder sb = new StringBuilder();
		ArrayList<String> args = new ArrayList<>();
		sb.append("select c.id, c.path, c.local from comics c where c.path is not null and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, " +
				"ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and c.serie == ? and c.year ");

		if (next) {
			sb.append("> ? ");
		} else {
			sb.append("< ? and c.year > 0 ");
		}

		args.add(metadata.title);
		args.add(Integer.toString(metadata.year));

		if (next) {
			sb.append("order by c.year, c.volume, c.num_start, c.num_version ");
		} else {
			sb.append("order by c.year desc, c.volume desc, c.num_end desc, c.num_version desc ");
		}

		sb.append("limit 1");
		return queryOne(sb.toString(), args);
	}

	/**
	 * Final fallback of resolveComic: the first comic of the next (or previous) series name, in
	 * text order, anywhere in the library.
	 */
	private ComicItem findNeighborBySerie(FileNameParser metadata, boolean next) {
		StringBuilder sb = new StringBuilder();
		ArrayList<String> args = new ArrayList<>();
		sb.append("select c.id, c.path, c.local from comics c where c.path is not null and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, " +
				"ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and c.serie ");

		if (next) {
			sb.append("> ? ");
		} else {
			sb.append("< ? ");
		}

		args.add(metadata.title);

		if (next) {
			sb.append("order by c.serie, c.year, c.volume, c.num_start, c.num_version ");
		} else {
			sb.append("order by c.serie desc, c.year desc, c.volume desc, c.num_end desc, c.num_version desc ");
		}

		sb.append("limit 1");
		return queryOne(sb.toString(), args);
	}

	/**
	 * Each '*', '?' and '[' is wrapped in brackets so it matches literally, and one '*' is
	 * appended: "a*b" becomes "a[*]b*".
	 */
	private static String escapeGlob(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '*' || c == '?' || c == '[') {
				sb.append('[').append(c).append(']');
			} else {
				sb.append(c);
			}
		}
		sb.append('*');
		return sb.toString();
	}

	/**
	 * Builds per-group counters. The inner select sets lib to 1 for rows that have a path and a
	 * group value and lie under a location whose flag bit 2 is clear. The outer select sums per
	 * group: count, favorites, pending, started, finished, local copies, total length and latest
	 * date. favoriteType joins favorites on the group name: an inner join keeps only favorited
	 * groups and a left join keeps all groups.
	 */
	private List queryGroups(List list, String column, String groupKind, String filter, int favoriteType, boolean favoritesOnly) {
		SQLiteDatabase db = getReadableDatabase();
		lockRead();
		Cursor cur = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select ");
			sb.append(column);
			sb.append(", sum(lib), sum(favorite), sum(case when lib = 1 and (status <= 1 or last_page >= 0) then 1 else 0 end), sum(case when status > 0 and last_page >= 0 then 1 else 0 end),sum(case when status = 2 then 1 else 0 end), sum(case when local is not null then 1 else 0 end), sum(lib * length), max(lib * date), fav from (select ");
			sb.append(column);
			sb.append(", id, favorite, status, local, last_page, length, date, case when path is not null and ");
			sb.append(column);
			sb.append(" is not null and ");
			sb.append("(select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0");
			sb.append(" then 1 else 0 end as lib, ");
			// With the join, rows whose group value is NULL form one group with lib 0 everywhere;
			// addGroupFeeds then skips it because its count is 0.
			if (favoriteType > 0) {
				sb.append("type as fav from comics c ");
				sb.append(favoritesOnly ? "inner" : "left");
				sb.append(" join favorites f on f.type = ");
				sb.append(favoriteType);
				sb.append(" and f.name = c.");
				sb.append(column);
				sb.append(") ");
			} else {
				sb.append("null as fav from comics c where c.");
				sb.append(column);
				sb.append(" is not null) ");
			}
			String[] args;
			if (filter != null) {
				sb.append("where ");
				sb.append(column);
				sb.append(" like ? ");
				// The filter is wrapped in '%', so "bat" matches any group whose name contains
				// "bat".
				args = new String[]{"%" + filter + "%"};
			} else {
				args = null;
			}
			cur = db.rawQuery(sb.append("group by ").append(column).toString(), args);
			addGroupFeeds(list, cur, groupKind);
		} finally {
			if (cur != null) cur.close();
			unlockRead();
		}
		return list;
	}

	// Cursors are reused from one entry to the next by rebinding their selection arguments.
	private void loadFolderStats(List list, boolean recursive) {
		// With recursion, or with the nested-stats setting, counts cover folder_path values that
		// start with the folder uri (whole subtree), counting only rows under some location.
		// Otherwise only rows whose folder_path equals the folder uri are counted, with no
		// location check. Each form keeps one cursor that is requeried for every entry.
		boolean useGlob = recursive || AppSettings.isNestedStats(CDisplayApp.getInstance());
		SQLiteDatabase db = getReadableDatabase();
		Cursor globCursor = null;
		Cursor folderCursor = null;
		try {
			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				BookEntry entry = (BookEntry) iterator.next();
				// The uri is built with its directory flag set, matching how folder_path values
				// are stored.
				String[] args = new String[]{UriUtils.buildUriString(entry.feed.getUri(), true, false, false)};
				lockRead();
				try {
					Cursor cur;
					if (useGlob && UriUtils.supportsGlob(entry.feed.getUri())) {
						if (globCursor == null) {
							globCursor = db.rawQuery("select sum(1), sum(favorite), sum(case when status <= 1 or last_page >= 0 then 1 else 0 end), sum(case when status > 0 and last_page >= 0 then 1 else 0 end),sum(case when status = 2 then 1 else 0 end), sum(case when local is not null then 1 else 0 end), sum(length) from comics c where folder_path glob(?||'*') and(select count(l.id) from locations l where path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0",
									args);
						} else {
							SQLiteCursor sqliteCursor = (SQLiteCursor) globCursor;
							sqliteCursor.setSelectionArguments(args);
							sqliteCursor.requery();
						}
						cur = globCursor;
					} else {
						if (folderCursor == null) {
							folderCursor = db.rawQuery("select sum(1), sum(favorite), sum(case when status <= 1 or last_page >= 0 then 1 else 0 end), sum(case when status > 0 and last_page >= 0 then 1 else 0 end),sum(case when status = 2 then 1 else 0 end), sum(case when local is not null then 1 else 0 end), sum(length) from comics c where folder_path == ?",
									args);
						} else {
							SQLiteCursor sqliteCursor = (SQLiteCursor) folderCursor;
							sqliteCursor.setSelectionArguments(args);
							sqliteCursor.requery();
						}
						cur = folderCursor;
					}
					if (cur != null && cur.moveToFirst()) {
						do {
							// A folder with no rows has a count of 0 (the sums are NULL), and its
							// entry keeps its defaults.
							int count = cur.getInt(0);
							if (count > 0) {
								int favorites = cur.getInt(1);
								int pending = cur.getInt(2);
								int started = cur.getInt(3);
								int read = cur.getInt(4);
								int local = cur.getInt(5);
								long length = cur.getLong(6);
								// Same field mapping as the group-feed branch of syncComics, so
								// folders and groups show their counters the same way.
								entry.flagsC = read;
								entry.flagsD = pending;
								entry.flagsB = started;
								entry.rating = local;
								entry.readPages = count;
								entry.modified = length;
								// seriesIndex is 2 when nothing is pending, 1 when something is
								// read or started, and 0 when nothing is begun. pageCount is
								// read + started - 1, so 3 read and 1 started give 3. When nothing
								// is begun, pageCount is left unchanged.
								if (pending == 0) {
									entry.seriesIndex = 2;
									entry.pageCount = -1;
								} else {
									int index = read + started;
									if (index > 0) {
										entry.seriesIndex = 1;
										index--;
										entry.pageCount = index;
									} else {
										entry.seriesIndex = 0;
									}
								}
								entry.flagsA = favorites;
							}
						} while (cur.moveToNext());
					}
				} finally {
					unlockRead();
				}
			}
		} finally {
			// The cursors are closed only after every entry, while the read lock is taken and
			// released for each entry separately.
			if (globCursor != null) globCursor.close();
			if (folderCursor != null) folderCursor.close();
		}
	}

	/**
	 * The next (or previous) comic in the same folder by text order of order_path, used when the
	 * plain next-book setting is on.
	 */
	private ComicItem findNextInFolder(Uri comicUri, boolean next, String folderUri) {
		StringBuilder sb = new StringBuilder();
		ArrayList<String> args = new ArrayList<>();
		sb.append("select c.id, c.path, c.local from comics c where c.order_path is not null and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, " +
				"ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and folder_path = ? and c.order_path ");
		args.add(folderUri);
		if (next) {
			sb.append("> ? ");
		} else {
			sb.append("< ? ");
		}
		args.add(Uri.decode(MediaUtils.normalizeAppUri(comicUri)));

		if (next) {
			sb.append("order by c.order_path ");
		} else {
			sb.append("order by c.order_path desc ");
		}

		sb.append("limit 1");

		return queryOne(sb.toString(), args);
	}

	/**
	 * Runs a query that returns id, path and local and wraps the first row. A null argument
	 * returns null without querying, which is how finders with a missing series or folder fail. No
	 * row also gives null.
	 */
	private ComicItem queryOne(String sql, ArrayList<String> args) {
		String[] _args = new String[args.size()];
		for (int i = 0; i < args.size(); i++) {
			String arg = args.get(i);
			if (arg == null) {
				return null;
			}

			_args[i] = arg;
		}

		Cursor cur = null;

		ComicItem item = null;

		lockRead();

		try {
			SQLiteDatabase db = getReadableDatabase();
			cur = db.rawQuery(sql, _args);
			if (cur != null && cur.moveToFirst()) {
				Uri localUri = cur.isNull(2) ? null : UriFiles.parseUri(cur.getString(2));
				item = new ComicItem(cur.getLong(0), false, Uri.parse(cur.getString(1)), localUri);
			}
		} finally {
			if (cur != null) cur.close();
			unlockRead();
		}

		return item;
	}

	// Does nothing.
	private void updateEntry(FtpFileBase feed, BookEntry entry, long comicId, int status, long length, int lastPage, int flags) {}

	/**
	 * Detaches the listed comics: their cached cover and metadata files are deleted, then path,
	 * order_path and folder_path are set to NULL in one transaction, so reading state stays and
	 * syncComics can reattach the row by metadata. An empty list does nothing.
	 */
	private void clearComicPaths(List list) {
		if (list.size() > 0) {
			for (ComicItem item : (List<ComicItem>) list) {
				deleteCachedFiles(item.comicId);
			}
			lockWrite();
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			try (SQLiteStatement statement = db.compileStatement("update comics set path = null, order_path = null, folder_path = null where id = ?")) {
				for (ComicItem item : (List<ComicItem>) list) {
					statement.bindLong(1, item.comicId);
					statement.execute();
				}
			} finally {
				db.setTransactionSuccessful();
				db.endTransaction();
				unlockWrite();
			}
		}
	}

	/**
	 * Removes comics of one category. Cached files of rows that have a path are deleted first.
	 * Rows with a status above 0 are detached so their reading state stays, and rows with status 0
	 * or less are deleted.
	 */
	public void deleteCategory(int category) {
		String sql = "delete from comics where category = ? and status <= 0";
		String[] categoryStrings = new String[]{
				Integer.toString(category)
		};

		String[] cols = new String[]{
				"id",
				"path"
		};

		Cursor cur = null;

		lockRead();
		try {
			SQLiteDatabase db = getReadableDatabase();
			cur = db.query("comics", cols, "category = ? and path is not null", categoryStrings, null, null, null);

			if (cur != null && cur.moveToFirst()) {
				do {
					long comicId = cur.getLong(0);
					deleteCachedFiles(comicId);
				} while (cur.moveToNext());
			}
		} finally {
			if (cur != null) cur.close();
			unlockRead();
		}

		lockWrite();
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL("update comics set path = null, order_path = null, folder_path = null where status > 0 and category = ?", categoryStrings);
			db.execSQL(sql, categoryStrings);
		} catch (Throwable ex) {
			ex.printStackTrace();
		} finally {
			unlockWrite();
		}
	}

	/**
	 * A feed passes when hidden feeds are allowed or it is not hidden, and when it is a directory
	 * or a book file as judged by MediaUtils.
	 */
	public static boolean isVisible(FtpFileBase feed, boolean allowUnknown, boolean includeFolders, boolean showHidden) {
		return (showHidden || !feed.isHidden()) && (feed.isDirectory() || MediaUtils.isBookFile(feed.getFileName(), allowUnknown, includeFolders));
	}

	/**
	 * Public sort entry point that delegates to compareVolumes: ascending file name after the
	 * usual tiers.
	 */
	public static int compareVolume(boolean folderDepth, int[] volumeOrder, BookEntry left, BookEntry right) {
		return compareVolumes(folderDepth, volumeOrder, left, right);
	}

	/**
	 * Public sort entry point that delegates to compareByOrderThenName: descending file name after
	 * the usual tiers.
	 */
	public static int compareVolumeNumber(boolean folderDepth, int[] volumeOrder, BookEntry left, BookEntry right) {
		return compareByOrderThenName(folderDepth, volumeOrder, left, right);
	}

	/**
	 * Public sort entry point that delegates to compareByOrderThenPattern: reversed metadata order
	 * after the usual tiers.
	 */
	public static int comparePatterned(Pattern pattern, boolean folderDepth, int[] volumeOrder, BookEntry left, BookEntry right) {
		return compareByOrderThenPattern(pattern, folderDepth, volumeOrder, left, right);
	}

	/**
	 * Public sort entry point that delegates to compareByDateAsc: oldest file last-modified time
	 * first.
	 */
	public static int compareSeries(boolean folderDepth, int[] volumeOrder, BookEntry left, BookEntry right) {
		return compareByDateAsc(folderDepth, volumeOrder, left, right);
	}

	/**
	 * Public sort entry point that delegates to compareByTimeAsc: oldest of added and
	 * last-modified first.
	 */
	public static int compareNumbers(boolean folderDepth, int[] volumeOrder, BookEntry left, BookEntry right) {
		return compareByTimeAsc(folderDepth, volumeOrder, left, right);
	}

	/**
	 * Tiers first (entries without a row, groups, separators, optional status rank), then
	 * ascending file name.
	 */
	private static int compareVolumes(boolean folderDepth, int[] volumeOrder, BookEntry left, BookEntry right) {
		if (left.isFavorite()) {
			if (right.isFavorite()) {
				return compareNullable(left.feed.getFileName(), right.feed.getFileName());
			}
			return -1;
		} else if (right.isFavorite()) {
			return 1;
		}

		int order = Boolean.compare(right.isFolderFeed(), left.isFolderFeed());
		if (order != 0) {
			return order;
		}
		order = Boolean.compare(right.isEmptySource(), left.isEmptySource());
		if (order != 0) {
			return order;
		}
		if (folderDepth && left.seriesIndex >= 0 && left.seriesIndex <= 2 && right.seriesIndex >= 0 && right.seriesIndex <= 2) {
			order = compareInts(volumeOrder[left.seriesIndex], volumeOrder[right.seriesIndex]);
			if (order != 0) {
				return order;
			}
		}
		return compareNullable(left.feed.getFileName(), right.feed.getFileName());
	}

	/**
	 * After the tiers, orders by series title using the article pattern. Within one series it
	 * orders numerically by volume, issue, fraction and year, so #3 comes before #10. Titles from
	 * different years and folders compare the year first. The subtitle decides last.
	 */
	private static int comparePatternedVolume(Pattern pattern, boolean folderDepth, int[] volumeOrder, BookEntry left, BookEntry right) {
		if (left.isFavorite()) {
			if (right.isFavorite()) {
				return compareWithPattern(left.feed.getFileName(), right.feed.getFileName(), pattern);
			}
			return -1;
		} else if (right.isFavorite()) {
			return 1;
		}

		int order = Boolean.compare(right.isFolderFeed(), left.isFolderFeed());
		if (order != 0) {
			return order;
		}
		order = Boolean.compare(right.isEmptySource(), left.isEmptySource());
		if (order != 0) {
			return order;
		}
		if (folderDepth && left.seriesIndex >= 0 && left.seriesIndex <= 2 && right.seriesIndex >= 0 && right.seriesIndex <= 2) {
			order = compareInts(volumeOrder[left.seriesIndex], volumeOrder[right.seriesIndex]);
			if (order != 0) {
				return order;
			}
		}

		order = compareWithPattern(left.title, right.title, pattern);
		if (order == 0) {
			// isSameSeries means the same year or the same parent folder, and it decides whether
			// the year is compared last or first.
			if (left.isSameSeries(right)) {
				order = compareInts(left.volumeNumber, right.volumeNumber);
				if (order != 0) {
					return order;
				}
				order = compareInts(left.issueStart, right.issueStart);
				if (order != 0) {
					return order;
				}
				order = compareInts(left.issueMinor, right.issueMinor);
				if (order != 0) {
					return order;
				}
				order = compareInts(left.seriesId, right.seriesId);
				if (order != 0) {
					return order;
				}
			} else {
				order = compareInts(left.seriesId, right.seriesId);
				if (order != 0) {
					return order;
				}
				order = compareInts(left.volumeNumber, right.volumeNumber);
				if (order != 0) {
					return order;
				}
				order = compareInts(left.issueStart, right.issueStart);
				if (order != 0) {
					return order;
				}
				order = compareInts(left.issueMinor, right.issueMinor);
				if (order != 0) {
					return order;
				}
			}
			return compareNullable(left.subtitle, right.subtitle);
		}

		return order;
	}

	/**
	 * One comics row as read by refreshComics before the files are checked outside the lock.
	 */
	private static class ComicRow {
		long comicId;
		String path;
		int locType;
		int category;
		/**
		 * True when the row's path lies under no location. refreshComics detaches such rows when
		 * their loc_type is 2.
		 */
		boolean isFavorite; // loc_count == 0

	}

	/**
	 * Number of comics with a local copy and their total length, filled by getLocalStats.
	 */
	public static class IndexedValue {
		public int count;
		public long totalLength;

		public IndexedValue(int count, long length) {
			this.count = count;
			this.totalLength = length;
		}

	}

	/**
	 * Applies only the tiers and the optional status rank, with no final key. Entries that are
	 * still equal keep their listing order, because Collections.sort is stable.
	 */
	private static int compareByOrder2(boolean orderDirection, int[] orderSeries, BookEntry entry1, BookEntry entry2) {
		int result;
		if (entry1.isFavorite()) {
			if (entry2.isFavorite()) {
				return compareNullable(entry1.feed.getFileName(), entry2.feed.getFileName());
			} else {
				return -1;
			}
		} else if (entry2.isFavorite()) {
			return 1;
		} else {
			result = Boolean.compare(entry2.isFolderFeed(), entry1.isFolderFeed());
			if (result == 0) {
				result = Boolean.compare(entry2.isEmptySource(), entry1.isEmptySource());
				if (result == 0 && orderDirection) {
					if (entry1.seriesIndex >= 0 && entry1.seriesIndex <= 2 && entry2.seriesIndex >= 0 && entry2.seriesIndex <= 2) {
						result = compareInts(orderSeries[entry1.seriesIndex], orderSeries[entry2.seriesIndex]);
					}
				}
			}
			return  result;
		}
	}

	/**
	 * Like compareVolumes, but the final file-name comparison is negated, so names run in
	 * descending order; favorites still sort ascending.
	 */
	private static int compareByOrderThenName(boolean orderDirection, int[] orderSeries, BookEntry entry1, BookEntry entry2) {
		int result;
		if (entry1.isFavorite()) {
			if (entry2.isFavorite()) {
				return compareNullable(entry1.feed.getFileName(), entry2.feed.getFileName());
			} else {
				return -1;
			}
		} else if (entry2.isFavorite()) {
			return 1;
		} else {
			result = Boolean.compare(entry2.isFolderFeed(), entry1.isFolderFeed());
			if (result == 0) {
				result = Boolean.compare(entry2.isEmptySource(), entry1.isEmptySource());
				if (result == 0) {
					if (orderDirection) {
						if (entry1.seriesIndex >= 0 && entry1.seriesIndex <= 2 && entry2.seriesIndex >= 0 && entry2.seriesIndex <= 2) {
							result = compareInts(orderSeries[entry1.seriesIndex], orderSeries[entry2.seriesIndex]);
						}
					}
					if (result == 0) {
						result = -compareNullable(entry1.feed.getFileName(), entry2.feed.getFileName());
					}
				}
			}
			return  result;
		}
	}

	/**
	 * Reverse of comparePatternedVolume for ordinary entries: the title and every numeric key are
	 * negated. Favorites still compare ascending with the pattern, and the tiers are not reversed.
	 */
	private static int compareByOrderThenPattern(final Pattern pattern, boolean orderDirection, int[] orderSeries, BookEntry entry1, BookEntry entry2) {
		int result;
		if (entry1.isFavorite()) {
			if (entry2.isFavorite()) {
				return compareWithPattern(entry1.feed.getFileName(), entry2.feed.getFileName(), pattern);
			} else {
				return -1;
			}
		} else if (entry2.isFavorite()) {
			return 1;
		} else {
			result = Boolean.compare(entry2.isFolderFeed(), entry1.isFolderFeed());
			if (result == 0) {
				result = Boolean.compare(entry2.isEmptySource(), entry1.isEmptySource());
				if (result == 0) {
					if (orderDirection) {
						if (entry1.seriesIndex >= 0 && entry1.seriesIndex <= 2 && entry2.seriesIndex >= 0 && entry2.seriesIndex <= 2) {
							result = compareInts(orderSeries[entry1.seriesIndex], orderSeries[entry2.seriesIndex]);
						}
					}
					if (result == 0) {
						result = -compareWithPattern(entry1.title, entry2.title, pattern);
						if (result == 0) {
							if (entry1.isSameSeries(entry2)) {
								result = -compareInts(entry1.volumeNumber, entry2.volumeNumber);
								if (result != 0) {
									return result;
								}
								result = -compareInts(entry1.issueStart, entry2.issueStart);
								if (result != 0) {
									return result;
								}
								result = -compareInts(entry1.issueMinor, entry2.issueMinor);
								if (result != 0) {
									return result;
								}
								result = -compareInts(entry1.seriesId, entry2.seriesId);
								if (result != 0) {
									return result;
								}
								return -compareNullable(entry1.subtitle, entry2.subtitle);
							} else {
								result = -compareInts(entry1.seriesId, entry2.seriesId);
								if (result != 0) {
									return result;
								}
								result = -compareInts(entry1.volumeNumber, entry2.volumeNumber);
								if (result != 0) {
									return result;
								}
								result = -compareInts(entry1.issueStart, entry2.issueStart);
								if (result != 0) {
									return result;
								}
								result = -compareInts(entry1.issueMinor, entry2.issueMinor);
								if (result != 0) {
									return result;
								}
								return -compareNullable(entry1.subtitle, entry2.subtitle);
							}
						}
					}
				}
			}
			return  result;
		}
	}

	/**
	 * Orders by the feed's last-modified time alone, oldest first. For group feeds that is the
	 * latest date of the group's comics.
	 */
	private static int compareByDateAsc(boolean orderDirection, int[] orderSeries, BookEntry entry1, BookEntry entry2) {
		int result;
		long time1 = entry1.feed.getLastModified();
		long time2 = entry2.feed.getLastModified();
		if (entry1.isFavorite()) {
			if (entry2.isFavorite()) {
				return Long.compare(time1, time2);
			} else {
				return -1;
			}
		} else if (entry2.isFavorite()) {
			return 1;
		} else {
			result = Boolean.compare(entry2.isFolderFeed(), entry1.isFolderFeed());
			if (result == 0) {
				result = Boolean.compare(entry2.isEmptySource(), entry1.isEmptySource());
				if (result == 0) {
					if (orderDirection) {
						if (entry1.seriesIndex >= 0 && entry1.seriesIndex <= 2 && entry2.seriesIndex >= 0 && entry2.seriesIndex <= 2) {
							result = compareInts(orderSeries[entry1.seriesIndex], orderSeries[entry2.seriesIndex]);
						}
					}
					if (result == 0) {
						result = Long.compare(time1, time2);
					}
				}
			}
			return  result;
		}
	}

	/**
	 * Same as compareByDateAsc with the newest first, favorites included.
	 */
	private static int compareByDateDesc(boolean orderDirection, int[] orderSeries, BookEntry entry1, BookEntry entry2) {
		int result;
		long time1 = entry1.feed.getLastModified();
		long time2 = entry2.feed.getLastModified();
		if (entry1.isFavorite()) {
			if (entry2.isFavorite()) {
				return Long.compare(time2, time1);
			} else {
				return -1;
			}
		} else if (entry2.isFavorite()) {
			return 1;
		} else {
			result = Boolean.compare(entry2.isFolderFeed(), entry1.isFolderFeed());
			if (result == 0) {
				result = Boolean.compare(entry2.isEmptySource(), entry1.isEmptySource());
				if (result == 0) {
					if (orderDirection) {
						if (entry1.seriesIndex >= 0 && entry1.seriesIndex <= 2 && entry2.seriesIndex >= 0 && entry2.seriesIndex <= 2) {
							result = compareInts(orderSeries[entry1.seriesIndex], orderSeries[entry2.seriesIndex]);
						}
					}
					if (result == 0) {
						result = Long.compare(time2, time1);
					}
				}
			}
			return  result;
		}
	}

	/**
	 * Deletes the local copy, then clears the local column. The column is cleared whatever the
	 * delete returned.
	 */
	public void clearLocalCopy(Context context, final Uri uri, final long comicId) {
		UriFiles.deleteFile(context, uri);

		lockWrite();
		try {
			SQLiteDatabase db = getWritableDatabase();
			Object []  args = new Object[]{comicId};
			db.execSQL("update comics set local = null where id = ?", args);
		} finally {
			unlockWrite();
		}
	}

	/**
	 * Deletes empty subfolders of the download folder, if one is configured.
	 */
	public void cleanNetworkLocations(Context context) {
		if (context != null) {
			Uri downloadFolder = AppSettings.getDownloadFolder(context);
			if (downloadFolder != null) {
				pruneFolders(context, downloadFolder);
			}
		}
	}

	/**
	 * With flag set, only locations with flag bit 1 are returned; otherwise all locations are
	 * returned, ordered by their ordering column.
	 */
	public List getLocations(boolean flag) {
		List result = new ArrayList();
		loadLocations(flag, result);
		return result;
	}

	/**
	 * Appends to result rather than replacing its contents.
	 */
	public void loadLocations(boolean flag, List result) {
		String[] columns = new String[]{"id", "name", "flags", "user", "password", "uri", "full_uri"};

		Cursor cursor = null;
		String where = flag ? "(flags & 1)" : null;
		lockRead();
		try {
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.query("locations", columns, where, null, null, null, "ordering ASC");
			if (cursor != null && cursor.moveToFirst()) {
				do {
					Location location = new Location();
					location.id = cursor.getInt(0);
					location.name = cursor.getString(1);
					location.flags = cursor.getInt(2);
					location.user = cursor.getString(3);
					location.password = cursor.getString(4);
					location.uri = Uri.parse(cursor.getString(5));
					location.fullUri = Uri.parse(cursor.getString(6));
					result.add(location);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			unlockRead();
		}
	}

	/**
	 * Stores two forms of the uri: uri holds the canonical form and full_uri the form given. The
	 * caller supplies the open database and the lock. After the insert, ordering is set to the new
	 * id so the location is listed last.
	 */
	public Location insertLocation(SQLiteDatabase db, String name, int flags, String user, String password, Uri uri) {
		Location location = new Location();
		location.name = name;
		location.flags = flags;
		String uriPath = UriUtils.buildUriString(UriUtils.toCanonicalUri(uri), true, true, false);
		String fullPath = UriUtils.buildUriString(uri, true, true, false);
		location.user = user;
		location.password = password;
		location.uri = Uri.parse(uriPath);
		location.fullUri = Uri.parse(fullPath);
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("flags", flags);
		cv.put("user", user);
		cv.put("password", password);
		cv.put("uri", uriPath);
		cv.put("full_uri", fullPath);
		location.id = db.insert("locations", null, cv);
		cv.clear();
		cv.put("ordering", location.id);
		db.update("locations", cv, "id = ?", new String[]{Long.toString(location.id)});
		return location;
	}

	/**
	 * Adds one location for each entry. Restricted uris take their credentials from an existing
	 * matching location; when none is found the loop stops and the remaining entries are not
	 * added. Other uris move their user info into the user and password columns. Locations with a
	 * network scheme are then passed to CDisplayApp.sendRequest.
	 */
	public void addLocations(Collection list, String name, int flags) {
		SQLiteDatabase db = getWritableDatabase();
		lockWrite();
		try {
			for (BookEntry sl : (Collection<BookEntry>) list) {
				Uri uri = sl.feed.getUri();
				String user = null;
				String password = null;
				if (UriUtils.isRestricted(uri)) {
					Location location2 = findLocation(uri);
					if (location2 != null) {
						user = location2.user;
						password = location2.password;
					} else {
						break;
					}
				} else {
					String userInfo = uri.getUserInfo();
					if (userInfo != null) {
						String[] creds = userInfo.split(":");
						if (creds.length > 0) {
							user = creds[0];
							if (creds.length > 1) {
								password = creds[1];
							}
						}
						// The authority becomes the host and port, so the stored uri carries no
						// user info.
						uri = uri.buildUpon().encodedAuthority(UriUtils.stripUserInfo(uri.getEncodedAuthority())).build();
					}
				}
				// An empty or null name falls back to the entry's describe() text.
				String locationName = name != null && !name.isEmpty() ? name : sl.describe();
				Location location = insertLocation(db, locationName, flags, user, password, uri);
				if (UriUtils.isNetworkScheme(location.uri)) {
					CDisplayApp.getInstance().sendRequest(location);
				}
			}
		} finally {
			unlockWrite();
		}
	}

	/**
	 * Runs the deferred upgrade work in a fixed order. A flag is cleared only after its step
	 * returns, so a step that throws stops the later steps and leaves its flag and theirs set.
	 */
	public void flushPending() {
		if (rescanNeeded) {
			lockWrite();
			try {
				SQLiteDatabase db = getWritableDatabase();
				rebuildComicIndex(db);
				rescanNeeded = false;
			} finally {
				unlockWrite();
			}
		}
		if (readingSettingsAdded) {
			lockRead();
			try {
				SQLiteDatabase db = getReadableDatabase();
				removeOrphanCovers(db);
				readingSettingsAdded = false;
			} finally {
				unlockRead();
			}
		}
		if (folderPathAdded) {
			SQLiteDatabase db = getWritableDatabase();
			migrateUris(db);
			folderPathAdded = false;
		}
		if (metadataUpdateNeeded) {
			AppSettings.clearHistory(CDisplayApp.getInstance());
			metadataUpdateNeeded = false;
		}
		if (locationUrisUpdated) {
			normalizeLocations();
			locationUrisUpdated = false;
		}
		if (pendingUpgrade20) {
			clearMetaCache();
			pendingUpgrade20 = false;
		}
	}

	/**
	 * Opening the database first makes onUpgrade run, if it is needed, before the flags are read;
	 * without it this could return false just before an upgrade.
	 */
	public boolean hasPendingWork() {
		getReadableDatabase();
		return rescanNeeded || readingSettingsAdded || metadataUpdateNeeded || folderPathAdded || locationUrisUpdated || pendingUpgrade20;
	}

	public void clearQueue() {
		queue.clear();
	}

	/**
	 * Stores the reader settings. Bookmark keys are joined with commas, for example keys 3, 7 and
	 * 12 become "3,7,12", which getReadingState splits again. No bookmarks store NULL.
	 */
	public void updateComicSettings(long comicId, int pages, int direction, int crops, int colors, SparseBooleanArray bookmarks) {
		String bookmarkStr = null;
		if (bookmarks != null && bookmarks.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < bookmarks.size(); i++) {
				builder.append(bookmarks.keyAt(i));
				if (i < bookmarks.size() - 1) {
					builder.append(',');
				}
			}
			bookmarkStr = builder.toString();
		}
		Object [] args = new Object[]{pages, direction, crops, colors, bookmarkStr, comicId};
		lockWrite();
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL("update comics set page_count = ?, direction = ?, crop = ?, color = ?, bookmarks = ? where id = ?", args);
		} finally {
			unlockWrite();
		}
	}

	/**
	 * Sets or clears the favorite mark on one comic row.
	 */
	public void setFavorite(long comicId, boolean fav) {
		Object [] args = new Object[]{fav ? 1 : 0, comicId};
		lockWrite();
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL("update comics set favorite = ? where id = ?", args);
		} finally {
			unlockWrite();
		}
	}

	/**
	 * Type 2 entries mark folder groups; queryGroups joins on them for the "folder" column. The
	 * (type, name) primary key makes a repeated insert a no-op.
	 */
	public void setFavoriteName(String name, boolean favorite) {
		Object [] args = new Object[]{name};
		lockWrite();
		try {
			if (favorite) {
				getWritableDatabase().execSQL("INSERT OR IGNORE INTO favorites(type, name) VALUES(2, ?)", args);
			} else {
				getWritableDatabase().execSQL("DELETE FROM favorites where type=2 and name=?", args);
			}
		} finally {
			unlockWrite();
		}
	}

	/**
	 * Detaches rows whose files are gone or whose kind is disabled, then deletes detached rows
	 * that carry no progress. With no prefix, the clean-locations setting picks a full scan with a
	 * per-row location count and is reset afterwards. Otherwise only rows with loc_type below 2
	 * are read. With a prefix, only rows whose path starts with it are read.
	 */
	public void refreshComics(final Context context, MediaVolumes volumes, Uri pathPrefix) {
		final boolean queryArchives = AppSettings.isArchivesAreComics(context);
		final boolean queryPdf = AppSettings.isEnablePdf(context);
		boolean queryFolders = AppSettings.areFoldersComics(context);
		Cursor cursor = null;
		final List todelete = new ArrayList();
		List<ComicRow> all = new ArrayList<>();
		boolean findUnreferenced = false;
		lockRead();
		try {
			SQLiteDatabase db = getReadableDatabase();
			if (pathPrefix == null) {
				if (AppSettings.isCleanDbNetworkLocations(context)) {
					findUnreferenced = true;
					String where = "select id, path, loc_type, category, (select count(l.id) from locations l where path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) as loc_count from comics where path is not null";
					cursor = db.rawQuery(where, null);
					AppSettings.setCleanDbNetworkLocations(context, false);
				} else {
					String where = "select id, path, loc_type, category, 1 as loc_count from comics where loc_type < 2 and path is not null";
					cursor = db.rawQuery(where, null);
				}
			} else {
				final String where = "select id, path, loc_type, category, 1 as loc_count from comics where path is not null and path glob ?";
				String globPattern = escapeGlob(pathPrefix.toString());

				String[] params = {globPattern};
				cursor = db.rawQuery(where, params);
			}
			if (cursor != null && cursor.moveToFirst()) {
				do {
					ComicRow row = new ComicRow();
					row.comicId = cursor.getLong(0);
					row.path = cursor.getString(1);
					row.locType = cursor.getInt(2);
					row.category = cursor.getInt(3);
					row.isFavorite = cursor.getInt(4) == 0;
					all.add(row);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			unlockRead();
		}
		// File checks run after the read lock is released, so slow storage or network checks do
		// not hold the lock.
		List mediaVolumes = MediaVolumes.listVolumes(context);
		for (ComicRow comic: all) {
			Uri uri = Uri.parse(comic.path);
			// Folder, archive and pdf rows are detached when their setting is off, without
			// checking the file.
			if (comic.category == 0 && queryFolders == false
					|| comic.category == 1 && queryArchives == false
					|| comic.category == 3 && queryPdf == false) {
				todelete.add(new ComicItem(comic.comicId, false, null, null));
			} else {
				// Rows for which checkExists returns 0 are then handled by loc_type: 0 is always
				// detached, 1 only when volumes.isStorageUri accepts the uri, and 2 only when the
				// path lies under no location. Any other return value keeps the row.
				boolean exists = (0 == UriUtils.checkExists(context, uri, mediaVolumes));
				if (exists) {
					switch (comic.locType) {
						case 0:
							todelete.add(new ComicItem(comic.comicId, false, null, null));
							break;
						case 1:
							if (volumes.isStorageUri(context, uri)) {
								todelete.add(new ComicItem(comic.comicId, false, null, null));
							}
							break;
						case 2:
							if (comic.isFavorite) {
								todelete.add(new ComicItem(comic.comicId, false, null, null));
							}
							break;
						default:
							break;
					}
				}
			}
		}
		all.clear();
		
		clearComicPaths(todelete);

		// Deletes detached rows with status 1 or less and no bookmarks, so finished or bookmarked
		// comics keep their history. Without the full scan, only rows with loc_type below 2 are
		// deleted. A prefix refresh skips this step.
		if (pathPrefix == null) {
			lockWrite();
			try {
				if (findUnreferenced) {
					getWritableDatabase().execSQL("delete from comics where status <= 1 and path is null and bookmarks is null");
				} else {
					getWritableDatabase().execSQL("delete from comics where loc_type < 2 and status <= 1 and path is null and bookmarks is null");
				}
			} finally {
				unlockWrite();
			}
		}
	}

	/**
	 * Marks every comic whose folder_path starts with the folder uri, so the whole subtree
	 * changes. escapeGlob makes '*', '?' and '[' in the uri match literally.
	 */
	public void setFolderFavorite(Uri path, boolean fav) {
		Object [] args = new Object[]{(fav ? 1 : 0), escapeGlob(UriUtils.buildUriString(path, true, false, false)) };
		lockWrite();
		try {
			if (fav) {
				getWritableDatabase().execSQL("update comics set favorite = ? where folder_path glob(? || '*')", args);
			} else {
				getWritableDatabase().execSQL("update comics set favorite = ? where folder_path glob(? || '*')", args);
			}
		} finally {
			unlockWrite();
		}
	}

	/**
	 * Deletes the location. With refresh, the next unprefixed refreshComics does the full scan and
	 * removes rows left under no location.
	 */
	public void deleteLocation(long id, boolean refresh) {
		Object [] args = new Object[]{ id };
		lockWrite();
		try {
			getWritableDatabase().execSQL("delete from locations where id = ?", args);
		} finally {
			unlockWrite();
		}
		if (refresh) {
			AppSettings.setCleanDbNetworkLocations(CDisplayApp.getInstance(), true);
		}
	}

	/**
	 * Stores the local copy uri of one comic as text.
	 */
	public void setLocalCopy(long comicId, Uri path) {
		Object [] args = new Object[]{path.toString(), comicId};
		lockWrite();
		try {
			getWritableDatabase().execSQL("UPDATE comics set local = ? where id = ?", args);
		} finally {
			unlockWrite();
		}
	}
	
	/**
	 * Clears local for rows whose copy fails both checks: checkHasContent returns 0 and
	 * isStorageUri accepts the uri. The uris are checked under the read lock and the updates run
	 * afterwards under the write lock.
	 */
	public void removeMissingLocalCopies(Context context, MediaVolumes volumes) {
		final List ids = new ArrayList();
		Environment.getExternalStorageDirectory().getPath();
		lockRead();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			final String where = "select id, local from comics where local is not null";
			cursor = db.rawQuery(where, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					Uri uri = UriFiles.parseUri(cursor.getString(1));
					if (UriFiles.checkHasContent(context, uri) == 0 && volumes.isStorageUri(context, uri)) {
						ids.add(cursor.getLong(0));
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			unlockRead();
		}

		if (ids.size() > 0) {
			lockWrite();
			try {
				for (int i = 0; i < ids.size(); i++) {
					Object [] args = new Object[]{ids.get(i)};
					getWritableDatabase().execSQL("update comics set local = null where id = ?", args);
				}
			} finally {
				unlockWrite();
			}
			ids.clear();
		}
	}
	
	/**
	 * With no local copies, count is 0 and the NULL sum reads as 0.
	 */
	public void getLocalStats(IndexedValue stats) {
		lockRead();
		Cursor cursor = null;
		try {
			final String where = "select count(id), sum(length) from comics where local is not null";
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.rawQuery(where, null);
			if (cursor != null && cursor.moveToFirst()) {
				stats.count = cursor.getInt(0);
				stats.totalLength = cursor.getLong(1);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			unlockRead();
		}
	}

	/**
	 * Counts unread comics that directly follow a finished issue or volume in the same series,
	 * using the same next-issue rule as the suggestions in loadInProgressComics. The folder
	 * setting decides whether folder_path is also part of the match.
	 */
	public int countNewChapters() {
		int count = 0;
		lockRead();
		Cursor cursor = null;
		try {
			String where;
			if (AppSettings.isFindNextComicInFolder(CDisplayApp.getInstance())) {
				where = "select count(id) from comics c left join (select serie, year, folder_path, max(num_end) as num_end, max(volume) as volume from comics where status = 2 group by serie, year, folder_path) as r"
						+ " on r.serie = c.serie and r.year = c.year and r.folder_path = c.folder_path where c.status = 0 and ((r.num_end >= 0 and c.num_start = r.num_end + 1) or (r.volume >= 0 and c.volume = r.volume + 1)) and" +
				  " (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0";

			} else {
				where = "select count(id) from comics c left join (select serie, year, max(num_end) as num_end, max(volume) as volume from comics where status = 2 group by serie, year) as r"
						+ " on r.serie = c.serie and r.year = c.year where c.status = 0 and ((r.num_end >= 0 and c.num_start = r.num_end + 1) or (r.volume >= 0 and c.volume = r.volume + 1)) and" +
				  " (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0";

			}
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.rawQuery(where, null);
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			unlockRead();
		}
		return count;
	}

	/**
	 * Type 1 entries mark series groups; queryGroups joins on them for the "serie" column. The
	 * argument is stored as the group name.
	 */
	public void setFavorite(final String path, final boolean isFavorite)
	{
		final Object[] args = new Object[]
		{ path };
		this.lockWrite();
		try
		{
			if (isFavorite)
			{
				getWritableDatabase().execSQL("INSERT OR IGNORE INTO favorites(type, name) VALUES(1, ?)", args);
			}
			else
			{
				getWritableDatabase().execSQL("DELETE FROM favorites where type=1 and name=?", args);
			}
		}
		finally
		{
			this.unlockWrite();
		}
	}

	/**
	 * Values default to 0 when the row is missing. A negative or NULL last_page becomes 0. Stored
	 * bookmarks "3,7" turn into keys 3 and 7 set to true.
	 */
	public ReadingState getReadingState(final long comicId)
	{
		final String columns[] = new String[]
		{ "last_page", "direction", "crop", "color", "bookmarks" };
		final String selection = "id = ?";
		final String args[] = new String[]
		{ Long.toString(comicId) };
		final ReadingState result = new ReadingState();
		Cursor cursor = null;
		this.lockRead();
		try
		{
			cursor = getReadableDatabase().query("comics", columns, selection, args, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				result.lastPage = cursor.getInt(0);
				if (result.lastPage < 0)
				{
					result.lastPage = 0;
				}
				result.direction = cursor.getInt(1);
				result.crop = cursor.getInt(2);
				result.color = cursor.getInt(3);
				String temp = cursor.getString(4);
				if (temp != null)
				{
					result.bookmarks = new SparseBooleanArray();
					for (final String item : temp.split(","))
					{
						result.bookmarks.put(Integer.parseInt(item), true);
					}
				}
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			this.unlockRead();
		}
		return result;
	}

	/**
	 * Counts of 0 or less are ignored, so an unknown count never overwrites a stored one.
	 */
	public void setPageCount(final long comicId, final int count)
	{
		if (count > 0)
		{
			final Object[] args =
			{ count, comicId };
			this.lockWrite();
			try
			{
				this.getWritableDatabase().execSQL("update comics set page_count = ? where id = ?", args);
			}
			finally
			{
				this.unlockWrite();
			}
		}
	}

	/**
	 * Picks the comic to open for a folder. It first tries queryComic's ranking of the rows
	 * directly in the folder, then the first listed entry that has a row or is a group. Any
	 * failure gives null.
	 */
	public LibraryItem findFirstItem(Uri mediaPath)
	{
		ComicItem result;
		try
		{
			result = queryComic(mediaPath, true);
			if (result != null)
			{
				return result;
			}
			CDisplayApp app = CDisplayApp.getInstance();
			final List entries = listEntries(mediaPath, true, 0, false, false, false, false, AppSettings.isRightToLeft(app), AppSettings.isSortUsingArticle(app), false, null);
			for (Object object : entries)
			{
				BookEntry entry = (BookEntry) object;
				if (!entry.isFavorite())
				{
					return entry;
				}
			}
		}
		catch (Throwable t)
		{
			return null;
		}
		return null;
	}

	public void setDirection(final long comicId, final int direction)
	{
		final Object[] args = new Object[]
		{ direction, comicId };
		this.lockWrite();
		try
		{
			this.getWritableDatabase().execSQL("update comics set direction = ? where id = ?", args);
		}
		finally
		{
			this.unlockWrite();
		}
	}

	public ComicItem queryComic(final Uri mediaPath, final boolean exist)
	{
		String sql = null;
		String[] args = null;
		Cursor cursor = null;
		try
		{
			if (exist)
			{
				args = new String[]
				{ UriUtils.buildUriString(mediaPath, true, false, false) };
				sql = "select id, path, local, direction, (case status when 0 then 1 when 1 then 0 when 2 then (case when last_page > 0 then 0 else 2 end) else status end) as st from comics where  folder_path = ? and path is not null order by st ASC, serie ASC, year ASC, volume ASC, num_start ASC, num_version ASC";
			}
			else if ("app".equals(mediaPath.getScheme()))
			{
				final String filter = mediaPath.getHost();
				switch (filter)
				{
				case "series":
					args = new String[]
					{ mediaPath.getLastPathSegment() };
					sql = "select id, path, local, direction, (case status when 0 then 1 when 1 then 0 when 2 then (case when last_page > 0 then 0 else 2 end) else status end) as st from comics where (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and serie = ? and path is not null order by st ASC, year ASC, volume ASC, num_start ASC, num_version ASC";
					break;
				case "folder":
					args = new String[]
					{ mediaPath.getLastPathSegment() };
					sql = "select id, path, local, direction, (case status when 0 then 1 when 1 then 0 when 2 then (case when last_page > 0 then 0 else 2 end) else status end) as st from comics where (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and folder = ?    and path is not null order by st ASC, serie ASC, year ASC, volume ASC, num_start ASC, num_version ASC";
					break;
				default:
					return null;
				}
			}
			else
			{
				return null;
			}
			cursor = getReadableDatabase().rawQuery(sql, args);
			final List locations = getLocations(false);
			if (cursor != null && cursor.moveToFirst())
			{
				return new ComicItem(cursor.getInt(0), false, remapUri(Uri.parse(cursor.getString(1)), locations), UriFiles.parseUri(cursor.getString(2)));
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Sets the reading direction for every comic of a folder group that lies under any location,
	 * whatever its flags.
	 */
	public void setDirectionByFolder(final String folder, final int direction)
	{
		final Object[] args = new Object[]
		{ direction, folder };
		this.lockWrite();
		try
		{
			this.getWritableDatabase().execSQL("update comics set direction = ? where folder = ? and (select count(l.id) from locations l where path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0", args);
		}
		finally
		{
			this.unlockWrite();
		}
	}

	/**
	 * Adds stored credentials to remote comic uris so that the file can be opened without asking
	 * for a login again.
	 */
	public Uri remapUri(final Uri mediaPath, List locations)
	{
		// Only remote uris are remapped. The first location with a non-empty user and the
		// same scheme and authority, whose path is a prefix, wins.
		if (UriUtils.isRemote(mediaPath))
		{
			for (int index = 0; index < locations.size(); index++)
			{
				final Location location = (Location) locations.get(index);
				if (location.user != null && !location.user.isEmpty() && mediaPath.getScheme().equals(location.uri.getScheme()) && mediaPath.getAuthority().equals(location.uri.getAuthority()) && mediaPath.getPath().startsWith(location.uri.getPath()))
				{
					return location.withAuthority(mediaPath);
				}
			}
		}
		return mediaPath;
	}

	/**
	 * Builds virtual subfolders from persisted tree permissions. A tree on the same authority that
	 * lies deeper than mediaPath and starts with all of its segments gives its next segment as a
	 * child. For segments [t, A] and tree [t, A, B, C], the child is B. The set removes duplicates
	 * and names starting with '.' are dropped unless includeHidden is set.
	 */
	public List listChildren(final Uri mediaPath, final boolean sortOrder, final int order, final boolean includeHidden)
	{
		final CDisplayApp app = CDisplayApp.getInstance();
		final List<UriPermission> grantedPermissions = app.getContentResolver().getPersistedUriPermissions();
		final List result = new ArrayList();
		final HashSet names = new HashSet();
		final List<String> segments = mediaPath.getPathSegments();
		for (int index = 0; index < grantedPermissions.size(); index++)
		{
			final Uri treePath = SafFile.toMediaUri(grantedPermissions.get(index).getUri(), true);
			final String host = treePath.getAuthority();
			if (host != null && host.equals(mediaPath.getAuthority()) && segments.size() < treePath.getPathSegments().size())
			{
				int start = 0;
				while (start < segments.size() && segments.get(start).equals(treePath.getPathSegments().get(start)))
				{
					start++;
				}
				// A granted tree that does not lie below this folder is skipped.
				if (start != segments.size())
				{
					continue;
				}
				String temp = treePath.getPathSegments().get(start);
				if (temp != null && (includeHidden || !temp.startsWith(".")))
				{
					names.add(temp);
				}
			}
		}
		for (Object string : names)
		{
			BookEntry entry = (BookEntry) this.queue.poll();
			if (entry == null)
			{
				entry = new BookEntry();
			}
			// The empty last segment gives the child uri a trailing '/', so it is built as a
			// directory.
			entry.feed = new SafFile(mediaPath.buildUpon().appendPath((String) string).appendPath("").build());
			entry.dbId = 0;
			result.add(entry);
		}
		// dbId 0 makes these entries favorites for the comparators; here they are sorted by name
		// only, or not at all.
		loadFolderStats(result, false);
		// Order 8, or a single entry, leaves the set's iteration order. Orders 0, 2 and 4 sort
		// names ascending, 1, 3 and 5 descending, and any other order leaves the entries unsorted.
		if (sortOrder && order != 8 && result.size() > 1)
		{

			switch (order)
			{
			case 0:
			case 2:
			case 4:
				Collections.sort(result, new Comparator()
				{
					public int compareAscending(BookEntry lhs, BookEntry rhs)
					{
						return compareNullable(lhs.feed.getFileName(), rhs.feed.getFileName());
					}

					@Override
					public int compare(Object lhs, Object rhs)
					{
						return this.compareAscending((BookEntry) lhs, (BookEntry) rhs);
					}
				});
				break;
			case 1:
			case 3:
			case 5:
				Collections.sort(result, new Comparator()
				{
					public int compareDescending(BookEntry lhs, BookEntry rhs)
					{
						return compareNullable(rhs.feed.getFileName(), lhs.feed.getFileName());
					}

					@Override
					public int compare(Object lhs, Object rhs)
					{
						return this.compareDescending((BookEntry) lhs, (BookEntry) rhs);
					}
				});
				break;
			}
		}
		return result;
	}

	/**
	 * Deletes subfolders that are empty after their own pruning and returns how many children
	 * remain. A folder holding one file and one empty subfolder deletes the subfolder and returns
	 * 1. Any failure returns -1, and a subfolder returning -1 is kept.
	 */
	public int pruneFolders(Context context, final Uri uri)
	{
		try
		{
			final List children = UriFiles.listFiles2(context, uri);
			int count = children.size();
			for (final Object child : children)
			{
				if (UriFiles.checkIsDirectory(context, (Uri) child) == 1)
				{
					if (pruneFolders(context, (Uri) child) == 0)
					{
						UriFiles.deleteFile(context, (Uri) child);
						count--;
					}
				}
			}
			return count;
		}
		catch (Throwable ex)
		{
			return -1;
		}
	}

	/**
	 * Stores a location from its parts, passed on by position: path is the name, hidden the flags,
	 * serie the user and volume the password. The uri is built by buildUri from name, number,
	 * numVersion, folder and location.
	 */
	public Location insertItem(final String path, final int hidden, final String name, final String serie, final String volume, final String number, final int numVersion, final String folder, final String location)
	{
		this.lockWrite();
		try
		{
			return insertLocation(this.getWritableDatabase(), path, hidden, serie, volume, buildUri(name, number, numVersion, folder, location).build());
		}
		finally
		{
			this.unlockWrite();
		}
	}

	/**
	 * Sets the direction for every comic whose folder_path starts with the escaped folder uri, so
	 * the whole subtree changes.
	 */
	public void setDirectionByFolderPath(final Uri path, final int direction)
	{
		final Object[] args = new Object[]
		{ direction, escapeGlob(UriUtils.buildUriString(path, true, false, false)) };
		this.lockWrite();
		try
		{
			this.getWritableDatabase().execSQL("update comics set direction = ? where folder_path glob(? || '*')", args);
		}
		finally
		{
			this.unlockWrite();
		}
	}

	/**
	 * Returns 0 when the row is missing or last_page is NULL.
	 */
	public int getLastPage(final long comicId)
	{
		final String columns[] = new String[]
		{ "last_page" };
		final String selection = "id = ?";
		final String args[] = new String[]
		{ Long.toString(comicId) };
		Cursor cursor = null;
		int lastPage = 0;
		this.lockRead();
		try
		{
			cursor = getReadableDatabase().query("comics", columns, selection, args, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				lastPage = cursor.getInt(0);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			this.unlockRead();
		}
		return lastPage;
	}

	/**
	 * Sets the direction for every comic of a series that lies under a location whose flag bit 2
	 * is clear.
	 */
	public void setDirectionBySerie(final String serie, final int direction)
	{
		final Object[] args = new Object[]
		{ direction, serie };
		this.lockWrite();
		try
		{
			this.getWritableDatabase().execSQL("update comics set direction = ? where serie = ?  and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0", args);
		}
		finally
		{
			this.unlockWrite();
		}
	}

	/**
	 * Supported schemes find the neighbour by listing the parent folder; other uris are looked up
	 * in the database.
	 */
	public ComicItem lookupComic(final Context context, final Uri mediaPath, final boolean forward)
	{
		return (UriUtils.isSupportedScheme(mediaPath) ? nextComic(context, mediaPath, forward) : this.lookupFromFiles(context, mediaPath, forward));
	}

	/**
	 * Clears the last page and stamps last_modified with the current Unix time in seconds, which
	 * syncComics turns into milliseconds.
	 */
	public void resetStatus(final long comicId, final int status)
	{
		final Object[] args = new Object[]
		{ status, comicId };
		this.lockWrite();
		try
		{
			this.getWritableDatabase().execSQL("update comics set status = ?, last_page = null, last_modified = strftime('%s','now', 'utc') where id = ?", args);
		}
		finally
		{
			this.unlockWrite();
		}
	}

	/**
	 * With the plain next-book setting, the neighbour is taken by order_path across the library.
	 * Otherwise it tries the same series in the same year or folder, then another year of the
	 * series (only when the file has a year), then the next series. The result gets stored
	 * credentials through remapUri.
	 */
	public ComicItem resolveComic(final Context context, final Uri path, boolean forward)
	{
		ComicItem result = null;
		if (AppSettings.isOriginalNextBook(context))
		{
			result = findAdjacentComic(path, forward);
		}
		else
		{
			final FileNameParser metadata = FileNameParser.obtain();
			try
			{
				metadata.parse2(path);
				result = findNeighborInSeries(MediaUtils.getParentUri(path), metadata, forward);
				if (result == null && metadata.year > 0)
				{
					result = findNeighborByYear(metadata, forward);
				}
				if (result == null)
				{
					result = findNeighborBySerie(metadata, forward);
				}
			}
			finally
			{
				metadata.recycle();
			}
		}
		if (result != null)
		{
			result.pathUri = remapUri(result.pathUri, getLocations(false));
		}
		return result;
	}

	/**
	 * Setting status 2 touches only group comics under some location; other statuses touch every
	 * comic of the folder group.
	 */
	public void setStatusByFolder(final String folder, final int status)
	{
		final Object[] args = new Object[]
		{ status, folder };
		this.lockWrite();
		try
		{
			if (status == 2)
			{
				this.getWritableDatabase().execSQL("update comics set status = ?, last_page = null, last_modified = strftime('%s','now', 'utc') where folder = ? and (select count(l.id) from locations l where path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0", args);
			}
			else
			{
				this.getWritableDatabase().execSQL("update comics set status = ?, last_page = null, last_modified = strftime('%s','now', 'utc') where folder = ?", args);
			}
		}
		finally
		{
			this.unlockWrite();
		}
	}

	/**
	 * Counts started comics with the same filter as the first query of loadInProgressComics.
	 */
	public int countStartedComics()
	{
		Cursor cursor = null;
		this.lockRead();
		try
		{
			cursor = this.getReadableDatabase().rawQuery("select count(1) from comics c where path is not null and status > 0 and last_page is not null", null);
			if (cursor != null && cursor.moveToFirst())
			{
				return cursor.getInt(0);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			this.unlockRead();
		}
		return 0;
	}

	/**
	 * Same fallback chain as resolveComic but kept inside the parent folder: order_path, then
	 * series and year in the folder, then the next year, then the next series name.
	 */
	public ComicItem lookupFromFiles(final Context context, final Uri mediaPath, final boolean forward)
	{
		boolean originalNext = AppSettings.isOriginalNextBook(context);
		String folder = MediaUtils.getParentUri(mediaPath);
		ComicItem result;
		if (originalNext)
		{
			result = this.findNextInFolder(mediaPath, forward, folder);
		}
		else
		{
			FileNameParser metadata = FileNameParser.obtain();
			try
			{
				metadata.parse2(mediaPath);
				result = this.findNeighborInFolderYear(folder, metadata, forward);
				if (result == null && metadata.year > 0)
				{
					result = this.findNeighborByOrderPath(folder, metadata, forward);
				}
				if (result == null)
				{
					result = this.findNextInSeries(folder, metadata, forward);
				}
			}
			finally
			{
				metadata.recycle();
			}
		}
		if (result != null)
		{
			result.pathUri = remapUri(result.pathUri, getLocations(false));
		}
		return result;
	}

	public void setStatusByFolderPath(final Uri path, final int status)
	{
		final Object[] args = new Object[]
		{ status, escapeGlob(UriUtils.buildUriString(path, true, false, false)) };
		this.lockWrite();
		try
		{
			this.getWritableDatabase().execSQL("update comics set status = ?, last_page = null, last_modified = strftime('%s','now', 'utc') where folder_path glob(? || '*')", args);
		}
		finally
		{
			this.unlockWrite();
		}
	}

	/**
	 * Lists the parent folder sorted by name, in mode 0 going forward and mode 1 going backward,
	 * so the entry after the current one is the neighbour in either direction. The last entry, or
	 * a uri not found in the listing, gives null, and so does any listing error.
	 */
	public ComicItem nextComic(final Context context, final Uri path, boolean forward)
	{
		boolean originalNext = AppSettings.isOriginalNextBook(context);
		final List entries;
		try
		{
			entries = this.listEntries(UriFiles.getParentUri(path), true, (forward ? 0 : 1), originalNext, false, false, false, AppSettings.isRightToLeft(context), AppSettings.isSortUsingArticle(context), false, null);
			if (entries == null)
			{
				return null;
			}
		}
		catch (final Throwable e)
		{
			return null;
		}
		for (int index = 0; index < entries.size(); index++)
		{
			if (((BookEntry) entries.get(index)).getCoverUri().equals(path))
			{
				if (index < entries.size() - 1)
				{
					final BookEntry entry = (BookEntry) entries.get(index + 1);
					// The local copy uri comes from coverUri, which holds the row's local column.
					return new ComicItem(entry.dbId, false, entry.getCoverUri(), entry.coverUri);
				}
			}
		}
		return null;
	}

	/**
	 * status = max(1, status) marks unread comics as started and keeps finished ones (2) finished.
	 */
	public void markPageRead(final long comicId, final int page)
	{
		final Object[] args = new Object[]
		{ page, 1, comicId };
		this.lockWrite();
		try
		{
			this.getWritableDatabase().execSQL("update comics set last_page = ?, status = max(?, status), last_modified = strftime('%s','now', 'utc') where id = ?", args);
		}
		finally
		{
			this.unlockWrite();
		}
	}

	/**
	 * Returns -1 when no row has this path.
	 */
	public long getLength(final Uri path)
	{
		final String args[] = new String[]
		{ UriUtils.buildUriString(path, false, true, false) };
		Cursor cursor = null;
		this.lockRead();
		try
		{
			cursor = this.getReadableDatabase().rawQuery("select length from comics where path = ?", args);
			if (cursor.moveToFirst())
			{
				return cursor.getLong(0);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			this.unlockRead();
		}
		return -1L;
	}

	/**
	 * Setting status 2 touches only series comics under a location whose flag bit 2 is clear;
	 * other statuses touch every comic of the series.
	 */
	public void setStatusBySerie(final String serie, final int status)
	{
		final Object[] args = new Object[]
		{ status, serie };
		this.lockWrite();
		try
		{
			if (status == 2)
			{
				this.getWritableDatabase().execSQL("update comics set status = ?, last_page = null, last_modified = strftime('%s','now', 'utc') where serie = ?  and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0", args);
			}
			else
			{
				this.getWritableDatabase().execSQL("update comics set status = ?, last_page = null, last_modified = strftime('%s','now', 'utc') where serie = ?", args);
			}
		}
		finally
		{
			this.unlockWrite();
		}
	}

	/**
	 * Walks the folder tree and collects every file by its path key. Rows whose path starts with
	 * the folder but that the walk did not find are detached. getComicIds then matches, updates or
	 * inserts a row for every file found. A source that cannot be opened, a failed walk or a
	 * failed query returns false before anything is changed.
	 */
	public boolean indexFolder(Context context, final Uri mediaPath)
	{
		final Uri prefix = UriUtils.normalizeUri(mediaPath);
		final String folder = UriUtils.buildUriString(mediaPath.buildUpon().query(null).build(), true, true, false);
		final String columns[] = new String[]
		{ "id", "path" };
		final String where = "path is not null and path glob ?";
		final String args[] = new String[]
		{ escapeGlob(folder) };
		Cursor cursor = null;
		final List itemsToDelete = new ArrayList();
		final HashMap temp = new HashMap();
		final boolean entries = AppSettings.isArchivesAreComics(context);
		final boolean loose = AppSettings.isEnablePdf(context);
		final boolean recurse = AppSettings.isHiddenFolders(context);
		final UriUtils.OpenState state = new UriUtils.OpenState();
		// The settings are passed on as the listing flags of collectFeeds.
		if (!UriUtils.initSource(this, prefix, state, null, false))
		{
			return false;
		}
		final Stack sources = new Stack();
		sources.push(state.src);
		if (collectFeeds(context, sources, entries, loose, recurse, state.session, temp))
		{
			if (state.session != null)
			{
				UriUtils.reportError(state.session);
			}
		}
		else
		{
			if (state.session != null)
			{
				UriUtils.reportError(state.session);
			}
			return false;
		}
		try
		{
			this.lockRead();
			try
			{
				cursor = this.getReadableDatabase().query("comics", columns, where, args, null, null, null);
				if (cursor != null && cursor.moveToFirst())
				{
					do
					{
						final long entryId = cursor.getLong(0);
						final Uri path = Uri.parse(cursor.getString(1));
						if (temp.get(path.toString()) == null)
						{
							itemsToDelete.add(new ComicItem(entryId, false, path, null));
						}
					} while (cursor.moveToNext());
				}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
				this.unlockRead();
			}
		}
		catch (final Exception e)
		{
			CDisplayApp.postMessage(e.getLocalizedMessage());
			return false;
		}
		clearComicPaths(itemsToDelete);
		getComicIds(temp.values());
		return true;
	}

	/**
	 * Deletes the comic's cached files and detaches its row; progress and settings stay in the
	 * row.
	 */
	public void clearPath(final long comicId)
	{
		deleteCachedFiles(comicId);
		final Object[] args =
		{ comicId };
		this.lockWrite();
		try
		{
			this.getWritableDatabase().execSQL("update comics set path = null, order_path = null, folder_path = null where id = ?", args);
		}
		finally
		{
			this.unlockWrite();
		}
	}

	/**
	 * Creates the current schema in one go. The unique index on path still allows many detached
	 * rows, because SQLite treats NULL values as distinct in a unique index.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE comics ( id INTEGER PRIMARY KEY AUTOINCREMENT, last_page INTEGER, page_count INTEGER, path TEXT, serie TEXT, title TEXT, folder TEXT, local TEXT, date INTEGER, num_start INTEGER, num_end INTEGER, num_version INTEGER, volume INTEGER, count INTEGER, year INTEGER, category INTEGER,  length INTEGER,  status INTEGER,  favorite INTEGER,  loc_type INTEGER, direction INTEGER, crop INTEGER, color INTEGER, order_path TEXT, folder_path TEXT, search_name TEXT, bookmarks TEXT, last_modified INTEGER)");
		createIndex(database, "comics", "path", true);
		createIndex(database, "comics", "serie", false);
		createIndex(database, "comics", "folder", false);
		createIndex(database, "comics", "year", false);
		createIndex(database, "comics", "category", false);
		createIndex(database, "comics", "status", false);
		createIndex(database, "comics", "favorite", false);
		createIndex(database, "comics", "loc_type", false);
		createIndex(database, "comics", "date", false);
		createIndex(database, "comics", "folder_path", false);
		createIndex(database, "comics", "last_modified", false);
		createIndex(database, "comics", "order_path", false);
		createIndex(database, "comics", "volume", false);
		createIndex(database, "comics", "num_start", false);
		createIndex(database, "comics", "num_end", false);
		createIndex(database, "comics", "num_version", false);
		database.execSQL("CREATE TABLE locations( id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, uri TEXT, full_uri TEXT, user TEXT,  password TEXT,  flags INTEGER, ordering INTEGER)");
		database.execSQL("CREATE TABLE favorites(type INTEGER, name TEXT, PRIMARY KEY(type, name))");
	}

	/**
	 * Each loop pass upgrades from version to version + 1, so an old version of 12 runs steps 12
	 * to 24. Versions 1 and 2 rebuild everything and stop the loop. Steps 0, 3 and 4 do nothing,
	 * and some steps only raise flags that flushPending acts on, rescanNeeded among them for steps
	 * 6 to 8, 10, 11, 12, 17, 18, 23 and 24.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		for (int version = oldVersion; version < newVersion; version++) {
			if (version == 1 || version == 2) {
				// Very old schemas are dropped and rebuilt at the current version, so no later step runs
				database.execSQL("DROP TABLE COMICS;");
				database.execSQL("DROP TABLE LOCATIONS;");
				onCreate(database);
				AppSettings.clearAll(CDisplayApp.getInstance());
				break;
			} else {
				switch (version) {
					case 5: {
						database.execSQL("alter table comics add column order_path TEXT");
						database.execSQL("alter table comics add column search_name TEXT");
						createIndex(database, "comics", "order_path", false);
						break;
					}
					case 6:
					case 7:
					case 8: {
						rescanNeeded = true;
						break;
					}
					case 9: {
						metadataUpdateNeeded = true;
						break;
					}
					case 10: {
						rescanNeeded = true;
						break;
					}
					case 11: {
						database.execSQL("alter table comics add column folder TEXT");
						createIndex(database, "comics", "folder", false);
						rescanNeeded = true;
						break;
					}
					case 12: {
						database.execSQL("alter table comics add column direction INTEGER");
						database.execSQL("alter table comics add column crop INTEGER");
						database.execSQL("alter table comics add column color INTEGER");
						database.execSQL("alter table comics add column local TEXT");
						database.execSQL("alter table comics add column date INTEGER");
						createIndex(database, "comics", "date", false);
						rescanNeeded = true;
						readingSettingsAdded = true;
						metadataUpdateNeeded = true;
						break;
					}
					case 13: {
						database.execSQL("alter table comics add column folder_path TEXT");
						database.execSQL("alter table comics add column bookmarks TEXT");
						createIndex(database, "comics", "folder_path", false);
						folderPathAdded = true;
						metadataUpdateNeeded = true;
						break;
					}
					case 14: {
						database.execSQL("alter table comics add column last_modified INTEGER");
						createIndex(database, "comics", "last_modified", false);
						break;
					}
					case 15: {
						AppSettings.decrementAspectRatios();
						break;
					}
					case 16: {
						AppSettings.ensureThumbsVisible(CDisplayApp.getInstance());
						break;
					}
					case 17: {
						rescanNeeded = true;
						break;
					}
					case 18: {
						rescanNeeded = true;
						break;
					}
					case 19: {
						database.execSQL("alter table locations add column full_uri TEXT");
						database.execSQL("update locations set full_uri = uri");
						locationUrisUpdated = true;
						break;
					}
					case 20: {
						pendingUpgrade20 = true;
						break;
					}
					case 21: {
						createIndex(database, "comics", "order_path", false);
						database.execSQL("CREATE TABLE favorites(type INTEGER, name TEXT, PRIMARY KEY(type, name))");
						break;
					}
					case 22: {
						CDisplayApp app = CDisplayApp.getInstance();
						if (!AppSettings.isOnboarded(app)) {
							AppSettings.setOnboarded(app, true);
						}
						break;
					}
					case 23: {
						database.execSQL("alter table comics add column num_version INTEGER");
						createIndex(database, "comics", "volume", false);
						createIndex(database, "comics", "num_start", false);
						createIndex(database, "comics", "num_end", false);
						createIndex(database, "comics", "num_version", false);
						rescanNeeded = true;
						break;
					}
					case 24: {
						rescanNeeded = true;
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * Detaches the row with this exact path, if one exists.
	 */
	public void removeComic(Uri uri) {
		long id = findComicId(uri);
		if (id > 0L) {
			clearPath(id);
		}
	}

	/**
	 * Returns 0 unless exactly one id comes back. A new file gets its id only when the batch
	 * inserter flushes at close, and an insert that fails leaves the list empty.
	 */
	public long getComicId(FtpFileBase file) {
		List<FtpFileBase> files = new ArrayList<>();
		files.add(file);
		List ids = getComicIds(files);
		if (ids != null && ids.size() == 1) {
			return (Long) ids.get(0);
		}
		return 0L;
	}

	/**
	 * Returns the database ids of the given files, matching them by path first,
	 * then by their parsed metadata, and inserting the ones that are not known yet.
	 */
	public List getComicIds(Collection collection) {
		// Matched ids are added at once and inserted ids when the inserter flushes, so the list
		// does not follow the order of the collection.
		List<Long> ids = new ArrayList<>();
		String[] columns = {"id", "date", "length", "status", "last_page", "last_modified", "page_count"};
		SQLiteCursor pathCursor = null;
		SQLiteCursor infoCursor = null;
		BatchInserter inserter = null;
		String infoSelection = null;

		try {
			for (Object item : collection) {
				String[] pathArguments = new String[1];
				FtpFileBase file = (FtpFileBase) item;
				String path = UriUtils.buildUriString(file.getUri(), false, true, false);
				pathArguments[0] = path;

				long id;
				boolean changed;
				int status;
				long lastModified;
				int lastPage;
				int pageCount;

				lockRead();
				try {
					if (pathCursor == null) {
						pathCursor = (SQLiteCursor) getReadableDatabase()
								.query("comics", columns, "path = ?", pathArguments, null, null, null);
					} else {
						pathCursor.setSelectionArguments(pathArguments);
						pathCursor.requery();
					}

					if (pathCursor != null && pathCursor.moveToFirst()) {
						id = pathCursor.getLong(0);
						// A row whose date is NULL or whose stored length differs from the file
						// size gets its date and length refreshed. A missing row leaves changed
						// false.
						changed = pathCursor.isNull(1) || file.getSize() != pathCursor.getLong(2);
						status = !pathCursor.isNull(3) ? pathCursor.getInt(3) : 0;
						lastPage = !pathCursor.isNull(4) ? pathCursor.getInt(4) : -1;
						// last_modified is in seconds; it is multiplied by 1000 to get
						// milliseconds.
						lastModified = !pathCursor.isNull(5) ? pathCursor.getInt(5) * 1000L : 0L;
						pageCount = !pathCursor.isNull(6) ? pathCursor.getInt(6) : -1;
					} else {
						lastModified = 0L;
						id = 0L;
						changed = false;
						status = 0;
						lastPage = -1;
						pageCount = -1;
					}
				} finally {
					unlockRead();
				}

				if (changed) {
					lockWrite();
					try {
						Object[] arguments = {file.getLastModified(), file.getSize(), id};
						getWritableDatabase()
								.execSQL("update comics set date = ?, length = ? where id = ?", arguments);
					} finally {
						unlockWrite();
					}
				}

				if (id > 0L) {
					updateEntry(file, null, id, status, lastModified, lastPage, pageCount);
					ids.add(Long.valueOf(id));
					continue;
				}

				// Not known by path: look for an entry without path that has the same metadata
				FileNameParser info = FileNameParser.obtain();
				try {
					info.parse2(file.getUri());
					List<String> conditions = new ArrayList<>();
					List<String> arguments = new ArrayList<>();
					conditions.add("path is null");

					if (info.title != null && !info.title.isEmpty()) {
						conditions.add("serie = ?");
						arguments.add(info.title);
					} else {
						conditions.add("serie is null");
					}

					if (info.subtitle != null && !info.subtitle.isEmpty()) {
						conditions.add("title = ?");
						arguments.add(info.subtitle);
					} else {
						conditions.add("title is null");
					}

					if (info.issue < 0) {
						conditions.add("num_start = -1");
					} else {
						conditions.add("num_start = ?");
						conditions.add("num_end = ?");
						conditions.add("num_version = ?");
						arguments.add(Integer.toString(info.issue));
						arguments.add(Integer.toString(info.issueEnd));
						arguments.add(Integer.toString(info.issueFraction));
					}

					conditions.add("volume = ?");
					int volume = info.volume;
					if (volume <= 0) {
						arguments.add("-1");
					} else {
						arguments.add(Integer.toString(volume));
					}

					conditions.add("year = ?");
					int year = info.year;
					if (year <= 0) {
						arguments.add("-1");
					} else {
						arguments.add(Integer.toString(year));
					}

					StringBuilder builder = new StringBuilder(conditions.get(0));
					for (int i = 1; i < conditions.size(); i++) {
						builder.append(" and ");
						builder.append(conditions.get(i));
					}

					String[] infoArguments = new String[arguments.size()];
					for (int i = 0; i < arguments.size(); i++) {
						infoArguments[i] = arguments.get(i);
					}

					// The cursor can only be reused while the selection stays the same
					if (infoCursor != null && !builder.toString().equals(infoSelection)) {
						infoCursor.close();
						infoCursor = null;
					}

					lockRead();
					try {
						if (infoCursor == null) {
							infoSelection = builder.toString();
							infoCursor = (SQLiteCursor) getReadableDatabase()
									.query("comics", columns, infoSelection, infoArguments, null, null, null);
						} else {
							infoCursor.setSelectionArguments(infoArguments);
							infoCursor.requery();
						}

						if (infoCursor != null && infoCursor.moveToFirst()) {
							id = infoCursor.getLong(0);
							if (!infoCursor.isNull(3)) {
								status = infoCursor.getInt(3);
							}
							if (!infoCursor.isNull(4)) {
								lastPage = infoCursor.getInt(4);
							}
							if (!infoCursor.isNull(5)) {
								lastModified = infoCursor.getInt(5) * 1000L;
							}
							if (!infoCursor.isNull(6)) {
								pageCount = infoCursor.getInt(6);
							}
						}
					} finally {
						unlockRead();
					}

					// The same path twice in one collection is buffered twice. The unique index
					// then rejects the second insert, flush skips it, and the list gets one id.
					if (id <= 0L) {
						// New comic: the inserter adds the new id to the list
						if (inserter == null) {
							inserter = new BatchInserter(this, ids);
						}
						// Values are set by column position in BatchInserter's INSERT list: path,
						// serie, title, num_start, num_end, num_version, volume, count, year,
						// category, status, last_page, page_count, favorite, loc_type, length,
						// date, order_path, folder_path, search_name, folder.
						inserter.startRow();
						inserter.setValue(0, path);
						inserter.setValue(1, info.title);
						inserter.setValue(2, info.subtitle);
						inserter.setInteger(3, info.issue);
						inserter.setInteger(4, info.issueEnd);
						inserter.setInteger(5, info.issueFraction);
						inserter.setInteger(6, info.volume);
						inserter.setInteger(7, info.total);
						inserter.setInteger(8, info.year);
						inserter.setInteger(9, archiveType(file.getFileName(), file.isDirectory()));
						inserter.setInteger(10, 0);
						inserter.setValue(11, null);
						inserter.setValue(12, null);
						inserter.setInteger(13, 0);
						inserter.setInteger(14, file.getFileType());
						inserter.setLong(15, file.getSize());
						inserter.setLong(16, file.getLastModified());
						inserter.setValue(17, MediaUtils.normalizeAppUri(file.getUri()));
						inserter.setValue(18, MediaUtils.getParentUri(file.getUri()));
						inserter.setValue(19, MediaUtils.getFileNameWithoutExtension(file.getUri()));
						inserter.setValue(20, info.folder);
						inserter.addRow();
					} else {
						// Known comic that has no path yet: attach it to this file
						String[] updateArguments = new String[7];
						updateArguments[0] = path;
						updateArguments[1] = MediaUtils.normalizeAppUri(file.getUri());
						updateArguments[2] = MediaUtils.getParentUri(file.getUri());
						updateArguments[3] = MediaUtils.getFileNameWithoutExtension(file.getUri());
						updateArguments[4] = Integer.toString(file.getFileType());
						updateArguments[5] = info.folder;
						updateArguments[6] = Long.toString(id);
						lockWrite();
						try {
							getWritableDatabase()
									.execSQL("update comics set path = ?, order_path = ?, folder_path = ?, search_name = ?, loc_type = ?, folder = ? where id = ?",
											updateArguments);
						} finally {
							unlockWrite();
						}
						updateEntry(file, null, id, status, lastModified, lastPage, pageCount);
						ids.add(Long.valueOf(id));
					}
				} finally {
					info.recycle();
				}
			}
		} finally {
			// Closing the inserter writes the rows still buffered, so the ids of the last batch
			// only appear after this block.
			if (pathCursor != null) {
				pathCursor.close();
			}
			if (infoCursor != null) {
				infoCursor.close();
			}
			if (inserter != null) {
				inserter.close();
			}
		}

		return ids;
	}

	public class AllComicsQuery extends BaseFeed {
		
		AllComicsQuery(Uri uri) {
			super(uri);
		}

		@Override
		public List list(Context activity, boolean fully, boolean hidden, boolean toCache, boolean notify, Object factory) {
			return ComicDatabase.this.loadInProgressComics();
		}
	}
	
	public class ComicListing extends BaseFeed {
		
		ComicListing(Uri uri) {
			super(uri);
		}

		@Override
		public List list(Context activity, boolean fully, boolean hidden, boolean toCache, boolean items, Object session) {
			return ComicDatabase.this.loadCompletedComics();
		}
	}
	
	public class FolderQuery extends BaseFeed {
		
		FolderQuery(Uri uri) {
			super(uri);
		}

		@Override
		public List list(Context activity, boolean toCache, boolean onlyIfLocal, boolean onlyIfHidden, boolean items, Object session) {
			return ComicDatabase.this.loadUnreadComics();
		}
	}
	
	public class DownloadFeed extends BaseFeed {
		
		DownloadFeed(Uri uri) {
			super(uri);
		}

		@Override
		public List list(Context activity, boolean toCache, boolean onlyIfLocal, boolean onlyIfHidden, boolean items, Object session) {
			return ComicDatabase.this.findAllLocalComics();
		}
	}
	
	/**
	 * Common view of BookEntry and ComicItem used when opening a comic.
	 */
	public static interface LibraryItem {
		
		public boolean isFolder();
		public Uri getLocalUri();
		public long getId();
		public Uri getCoverUri();
		public boolean isFavorite();
	}
	
	/**
	 * Detaches every comic whose path starts with the uri, with its query removed. With
	 * directOnly, a path that has a '/' after the prefix is skipped: for prefix ".../A/",
	 * ".../A/b.cbz" is kept and ".../A/sub/c.cbz" is not.
	 */
	public void deleteComicsUnder(Uri uri, boolean directOnly) {
		String[] args = new String[1];
		Uri.Builder builder = uri.buildUpon();
		Cursor cursor = null;
		String prefix = UriUtils.buildUriString(builder.query(null).build(), true, true, false);
		String[] columns = {"id", "path"};
		args[0] = escapeGlob(prefix);
		List list = new ArrayList<>();
		lockRead();
		try {
			cursor = getReadableDatabase().query("comics", columns, "path glob ?", args, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(0);
					String path = cursor.getString(1);
					// with directOnly, comics inside subfolders of the prefix are skipped
					if (!directOnly || path.indexOf('/', prefix.length()) < 0) {
						list.add(new ComicItem(id, false, Uri.parse(path), null));
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			unlockRead();
		}
		clearComicPaths(list);
	}
	
	/**
	 * Rewrites a location with the same canonical and full uri split as insertLocation; its
	 * ordering is not changed.
	 */
	public Location updateLocation(long id, String name, int flags, String user, String password, Uri uri) {
		Location location = new Location();
		location.id = id;
		location.name = name;
		location.flags = flags;
		String rootUri = UriUtils.buildUriString(UriUtils.toCanonicalUri(uri), true, true, false);
		String fullUri = UriUtils.buildUriString(uri, true, true, false);
		location.user = user;
		location.password = password;
		location.uri = Uri.parse(rootUri);
		location.fullUri = Uri.parse(fullUri);
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("flags", Integer.valueOf(flags));
		values.put("uri", rootUri);
		values.put("full_uri", fullUri);
		values.put("user", user);
		values.put("password", password);
		String[] args = {Long.toString(id)};
		lockWrite();
		try {
			getWritableDatabase().update("locations", values, "id = ?", args);
		} finally {
			unlockWrite();
		}
		return location;
	}
	
	/**
	 * Builds the uri through buildUri and then updates the location.
	 */
	public Location updateLocationFromParts(long id, String name, int flags, String scheme, String user, String password, String host, int port, String path, String query) {
		return updateLocation(id, name, flags, user, password, buildUri(scheme, host, port, path, query).build());
	}
	
	/**
	 * Stores each location's list position as its ordering in one transaction, which is committed
	 * in finally.
	 */
	public void saveLocationOrder(List locations) {
		ContentValues values = new ContentValues();
		String[] args = {null};
		lockWrite();
		SQLiteDatabase writableDatabase = getWritableDatabase();
		writableDatabase.beginTransaction();
		int i = 0;
		try {
			for (; i < locations.size(); i++) {
				Location location = (Location)locations.get(i);
				values.put("ordering", Integer.valueOf(i));
				args[0] = Long.toString(location.id);
				writableDatabase.update("locations", values, "id = ?", args);
			}
		} finally {
			writableDatabase.setTransactionSuccessful();
			writableDatabase.endTransaction();
			unlockWrite();
		}
	}
	
	/**
	 * Opens each location with flag bit 1, with credentials added to its full uri, as an entry. A
	 * location that cannot be opened is also removed from the caller's list, so i does not advance
	 * after a removal. With the folder-stats setting on, subtree counts are filled in.
	 */
	public void loadLocationEntries(List entries, List locations) {
		loadLocations(true, locations);
		UriUtils.OpenState holder = new UriUtils.OpenState();
		int i = 0;
		while (i < locations.size()) {
			Location location = (Location)locations.get(i);
			BookEntry entry = (BookEntry)queue.poll();
			if (entry == null) {
				entry = new BookEntry();
			}
			holder.src = null;
			holder.session = null;
			if (UriUtils.initSource(this, location.credentialUri(), holder, null, true)) {
				entry.feed = holder.src;
				entry.dbId = 0L;
				entry.title = location.name;
				entries.add(entry);
				i++;
				continue;
			}
			// locations that cannot be resolved are dropped from the list
			locations.remove(i);
		}
		if (AppSettings.isShowFolderStats(CDisplayApp.getInstance())) {
			loadFolderStats(entries, true);
		}
	}
	
	public List listEntries(Uri uri, boolean sort, int sortMode, boolean plainSort, boolean flat, boolean updateExisting, boolean refresh, boolean removeMissing, boolean naturalSort,
			boolean addSeparator, Object session) throws IOException {
		CDisplayApp app = CDisplayApp.getInstance();
		boolean archives = AppSettings.isArchivesAreComics(app);
		boolean folders = AppSettings.areFoldersComics(app);
		boolean pdf = AppSettings.isEnablePdf(app);
		List entries = new ArrayList<>();
		String scheme = uri.getScheme();
		UriUtils.OpenState holder = new UriUtils.OpenState();
		boolean isRoot = false;
		if ("app".equals(scheme)) {
			String host = uri.getHost();
			switch (host) {
				case "favorites":
					holder.src = new FavoritesFeed(uri);
					break;
				case "folder":
				case "series":
					holder.src = new FolderFeed(uri);
					// the bare folder or series address lists the groups themselves
					isRoot = uri.getLastPathSegment() == null;
					break;
				case "unread":
					holder.src = new FolderQuery(uri);
					break;
				case "read":
					holder.src = new ComicListing(uri);
					break;
				case "query":
					holder.src = new SearchFeed(uri);
					break;
				case "reading":
					holder.src = new AllComicsQuery(uri);
					break;
				case "download":
					holder.src = new DownloadFeed(uri);
					break;
				default:
					return null;
			}
		} else if (!UriUtils.initSource(this, uri, holder, session, false)) {
			return null;
		}
		FtpFileBase feed = holder.src;
		try {
		if (feed != null) {
			// archives, pdf, flat and refresh are passed through as the source's listing flags.
			List items = feed.list(app, archives, pdf, flat, refresh, holder.session);
			if (items != null) {
				// Settings and flags fill syncComics' parameters by position: archives, folders
				// and pdf go to allowRename, checkRename and forceRename; updateExisting decides
				// whether directory stats are collected, and removeMissing is the default
				// direction.
				syncComics(items, entries, archives, folders, pdf, updateExisting, removeMissing);
				// Groups go first only at the root of a folder or series listing and only when the
				// folders-first setting is on.
				boolean groupsFirst = isRoot && AppSettings.isFoldersFirst(app);
				// Rank per seriesIndex given to the comparators: 1 (started) ranks 0, while 0 and
				// 2 rank 1.
				int[] order = {1, 0, 1};
				if (sort) {
					// The separator has no row and is not a group, so the comparators put it after
					// entries without a row and group feeds and before comic rows.
					if (addSeparator && !flat && entries.size() > 1) {
						BookEntry separator = new BookEntry();
						separator.feed = EmptyFileSource.INSTANCE;
						entries.add(separator);
					}
					Pattern pattern;
					if (naturalSort) {
						pattern = FileNameParser.articlePattern();
					} else {
						pattern = null;
					}
					// sortMode picks the comparator class, and plainSort switches modes 0 and 1 to
					// a different class. Modes 8 and above use EntryComparator.
					switch (sortMode) {
						case 0:
							if (plainSort) {
								Collections.sort(entries, new FileSortComparator4(groupsFirst, order));
								break;
							}
							Collections.sort(entries, new PatternOrderComparator(pattern, groupsFirst, order));
							break;
						case 1:
							if (plainSort) {
								Collections.sort(entries, new FileSortComparator3(groupsFirst, order));
								break;
							}
							Collections.sort(entries, new PatternComparator(pattern, groupsFirst, order));
							break;
						case 2:
							Collections.sort(entries, new TimeOrderComparator(groupsFirst, order));
							break;
						case 3:
							Collections.sort(entries, new ItemComparator(groupsFirst, order));
							break;
						case 4:
							Collections.sort(entries, new SizeOrderComparator(groupsFirst, order));
							break;
						case 5:
							Collections.sort(entries, new FileSortComparator2(groupsFirst, order));
							break;
						case 6:
							Collections.sort(entries, new FileSortComparator1(groupsFirst, order));
							break;
						case 7:
							Collections.sort(entries, new NameOrderComparator(groupsFirst, order));
							break;
						default:
							Collections.sort(entries, new EntryComparator(groupsFirst, order));
							break;
					}
				}
			}
		}
		} finally {
			Object openSession = holder.session;
			if (openSession != null) {
				UriUtils.reportError(openSession);
			}
		}
		// a separator sorted to the top has nothing above it to separate
		if (entries.size() > 0 && ((BookEntry)entries.get(0)).feed instanceof EmptyFileSource) {
			entries.remove(0);
		}
		return entries;
	}
	
	/**
	 * Returns a location whose uri, cut before its first '?', is a prefix of the given path; its
	 * flags are not checked. The query has no ORDER BY, so which row is returned when several
	 * match is not defined.
	 */
	public Location findLocation(Uri uri) {
		String[] args = {UriUtils.buildUriString(uri, false, true, false)};
		lockRead();
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase()
					.rawQuery("select id, name, flags, user, password, uri, full_uri from locations l where ? glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*')",
					args);
			if (!cursor.moveToFirst()) {
				return null;
			}
			Location location = new Location();
			location.id = cursor.getInt(0);
			location.name = cursor.getString(1);
			location.flags = cursor.getInt(2);
			location.user = cursor.getString(3);
			location.password = cursor.getString(4);
			location.uri = Uri.parse(cursor.getString(5));
			location.fullUri = Uri.parse(cursor.getString(6));
			return location;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			unlockRead();
		}
	}
	
	/**
	 * Depth-first walk from the folder on top of the stack. Files go into entries keyed by their
	 * path string, and a later duplicate replaces an earlier one. A folder that cannot be listed,
	 * or any failed subfolder, makes the whole walk return false.
	 */
	public boolean collectFeeds(Context activity, Stack folder, boolean toCache, boolean onlyIfLocal, boolean onlyIfHidden, Object session, final HashMap entries) {
		
		List list;
		
		try {
			list = ((FtpFileBase)folder.peek()).list(activity, toCache, onlyIfLocal, false, onlyIfHidden, session);
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					
					FtpFileBase object = (FtpFileBase)list.get(i);
					if (!object.isDirectory()) {
						Uri touri = object.getUri();
						String uri = UriUtils.buildUriString(touri, false, true, false);
						entries.put(uri, object);
					} else {
						// skip folders already on the stack to avoid cycles
						int j = 0;
						// Compares the child with every folder on the stack except the current one
						// on top.
						for (; j < folder.size() - 1; j++) {
							if (object.equals(folder.get(j))) {
								break;
							}
						}
						if (j < folder.size() - 1) {
							continue;
						}
						
						folder.push(object);
						try {
							if (!collectFeeds(activity, folder, toCache, onlyIfLocal, onlyIfHidden, session, entries)) {
								return false;
							}
						} finally {
							folder.pop();
						}
					}
				}
			}
			if (list != null) {
				return true;
			}
		} catch (IOException e) {
			// a folder that cannot be listed fails the whole walk
		}
		return false;
	}
	
	/**
	 * The unchecked cast lets a checked exception leave a method that does not declare it; the
	 * call always throws.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
	
	/**
	 * One locations row. uri holds the canonical form used for prefix matching, fullUri the uri as
	 * entered, and normalizedUri is only filled in memory by normalizeLocations.
	 */
	public static class Location {
		
		public String name;
		
		public long id;
		
		public Uri uri;
		
		public String user;
		
		public Uri fullUri;
		
		public String password;
		
		public int flags;
		
		public Uri normalizedUri;
		
		private Uri withAuthority(Uri uri) {
			StringBuilder result = new StringBuilder();
			if (user != null && !user.isEmpty()) {
				String[] parts = user.split("@");
				if (parts.length == 2) {
					String host = parts[1];
					String authority = uri.getHost();
					if (host.equals(authority)) {
						result.append(parts[0]);
					} else {
						result.append(Uri.encode(user));
					}
				} else {
					result.append(user);
				}
				if (password != null && !password.isEmpty()) {
					result.append(":");
					result.append(Uri.encode(password));
				}
				result.append("@");
			}
			result.append(uri.getHost());
			int port = uri.getPort();
			if (port > 0) {
				result.append(':');
				result.append(port);
			}
			Uri.Builder builder = uri.buildUpon();
			builder.encodedAuthority(result.toString());
			return builder.build();
		}
		
		/**
		 * Static form of withAuthority that leaves the uri alone when there is no user or the uri
		 * is not remote. A user without '@' is uri-encoded here.
		 */
		public static Uri withCredentials(String user, String password, Uri uri) {
			if (user == null || user.isEmpty() || !UriUtils.isRemote(uri)) {
				return uri;
			}
			StringBuilder result = new StringBuilder();
			String[] parts = user.split("@");
			if (parts.length == 2 && parts[1].equals(uri.getHost())) {
				result.append(parts[0]);
			} else {
				result.append(Uri.encode(user));
			}
			if (password != null && !password.isEmpty()) {
				result.append(":");
				result.append(Uri.encode(password));
			}
			result.append("@");
			result.append(uri.getHost());
			int port = uri.getPort();
			if (port > 0) {
				result.append(':');
				result.append(port);
			}
			Uri.Builder builder = uri.buildUpon();
			builder.encodedAuthority(result.toString());
			return builder.build();
		}
		
		/**
		 * Builds the uri from its parts, then adds the credentials.
		 */
		public static Uri buildCredentialUri(String scheme, String user, String password, String host, int port, String path, String query) {
			Uri.Builder builder = ComicDatabase.buildUri(scheme, host, port, path, query);
			Uri uri = builder.build();
			return withCredentials(user, password, uri);
		}
		
		/**
		 * True while flag bit 2 is clear, the same bit the library queries check.
		 */
		public boolean canWrite() {
			return (flags & LOCATION_FLAG_READONLY) == 0;
		}

		/**
		 * normalizedUri is left out, so two objects for the same row stay equal after
		 * normalizeLocations.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			Location that = (Location)o;
			return id == that.id && flags == that.flags && Objects.equals(name, that.name) && Objects.equals(user, that.user) && Objects
				.equals(password, that.password) && Objects.equals(uri, that.uri) && Objects.equals(fullUri, that.fullUri);
		}

		/**
		 * Hashes the same fields equals compares.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(id, name, flags, user, password, uri, fullUri);
		}

		/**
		 * True while flag bit 4 is clear.
		 */
		public boolean isEnabled() {
			return (flags & LOCATION_FLAG_DISABLED) == 0;
		}

		/** Whether this location is the download folder, where downloaded comics go by default. */
		public boolean isDefault() {
			Uri folder = AppSettings.getDownloadFolder(CDisplayApp.getInstance());
			return folder != null && UriUtils.buildUriString(folder, true, false, false).equals(UriUtils.buildUriString(fullUri, true, false, false));
		}

		/**
		 * Full uri with the stored credentials in its authority, as loadLocationEntries opens it.
		 */
		public Uri credentialUri() {
			return withCredentials(user, password, fullUri);
		}
	}
	
	/**
	 * One listed item: a comic row, a folder without a row, or a group feed. The public fields are
	 * filled by syncComics or loadFolderStats and read by the comparators.
	 */
	public class BookEntry implements LibraryItem {
		
		public FtpFileBase feed;
		
		/**
		 * -1 means not looked up, 0 means no row (isFavorite for non-groups), and a positive value
		 * is the row id.
		 */
		public long dbId;
		
		/**
		 * From the last_page column; for folders and groups, read plus started minus 1.
		 */
		public int pageCount;
		
		/**
		 * From the page_count column; for folders and groups, the number of comics.
		 */
		public int readPages;
		
		public String title;
	
		public String subtitle;

		public int issueStart;
		
		public int issueEnd;
		
		public int issueMinor;
		
		public int volumeNumber;
		
		public int volumeCount;

		/**
		 * Holds the year; isSameSeries and the metadata comparators use it.
		 */
		public int seriesId;
		
		/**
		 * Holds the status, or for folders and groups 0 (nothing begun), 1 (something read or
		 * started) or 2 (nothing pending). The comparators look up their rank only for values 0 to
		 * 2.
		 */
		public int seriesIndex;

		/**
		 * Favorite flag of a comic, or the number of favorites in a folder or group.
		 */
		public int flagsA;

		public int flagsB;
		
		public int flagsC;
		
		public int flagsD;
		
		public int rating;
		
		/**
		 * The row's local copy uri, returned by getLocalUri and getCachedUri.
		 */
		public Uri coverUri;
		
		/**
		 * Total length of a folder's comics, set by loadFolderStats; -1 otherwise.
		 */
		public long modified;
		
		/**
		 * last_modified in milliseconds; compareByTimeAsc and compareByTimeDesc use it.
		 */
		public long added;
		
		/**
		 * When set, the next equals call involving this entry returns false and clears the flag,
		 * so one comparison reports a change.
		 */
		public boolean skipEquals;
		
		public boolean folder;
		
		public boolean checked;
		
		public boolean rightToLeft;
		
		public boolean coverInvalidated;

		/**
		 * Numeric fields start at -1 (unknown) and counters at 0; rightToLeft and coverInvalidated
		 * keep Java's false.
		 */
		public BookEntry() {
			dbId = -1;
			pageCount = -1;
			readPages = -1;
			title = null;
			subtitle = null;
			issueStart = -1;
			issueEnd = -1;
			issueMinor = -1;
			volumeNumber = -1;
			volumeCount = -1;
			seriesId = -1;
			seriesIndex = -1;
			flagsA = 0;
			flagsB = 0;
			flagsC = 0;
			flagsD = 0;
			rating = 0;
			coverUri = null;
			modified = -1;
			added = 0;
			skipEquals = false;
			folder = false;
			checked = false;
		}
		
		/**
		 * True for the separator entry that listEntries adds.
		 */
		public boolean isEmptySource() {
			return feed instanceof EmptyFileSource;
		}
		
		@Override
		public boolean isFolder() {
			return folder;
		}
		
		@Override
		public Uri getLocalUri() {
			return coverUri;
		}
		
		public Uri getCachedUri() {
			return coverUri;
		}

		/**
		 * Compares the row and counter fields but not feed, added, checked or rightToLeft. A set
		 * skipEquals on either side forces false once, even for the same object.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				if (skipEquals) {
					skipEquals = false;
					return false;
				}
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			BookEntry that = (BookEntry)o;
			if (skipEquals || that.skipEquals) {
				skipEquals = false;
				that.skipEquals = false;
				return false;
			}
			return dbId == that.dbId && pageCount == that.pageCount && readPages == that.readPages && issueStart == that.issueStart && issueEnd == that.issueEnd && volumeNumber == that.volumeNumber && volumeCount == that.volumeCount && seriesId == that.seriesId
				&& seriesIndex == that.seriesIndex && flagsA == that.flagsA && flagsB == that.flagsB && flagsC == that.flagsC && flagsD == that.flagsD && rating == that.rating && modified == that.modified && Objects.equals(title, that.title) && Objects.equals(subtitle, that.subtitle)
				&& Objects.equals(coverUri, that.coverUri) && Boolean.valueOf(folder).equals(that.folder) && issueMinor == that.issueMinor;
		}
		
		/**
		 * Same year, or the same parent folder of the feed uris.
		 */
		public boolean isSameSeries(BookEntry other) {
			if (seriesId == other.seriesId) {
				return true;
			}
			Uri first = getCoverUri();
			Uri second = other.getCoverUri();
			return MediaUtils.getParentUri(first).equals(MediaUtils.getParentUri(second));
		}

		@Override
		public long getId() {
			return dbId;
		}

		/**
		 * Uri of the listed file or feed, used to find the current item in nextComic.
		 */
		@Override
		public Uri getCoverUri() {
			return feed.getUri();
		}
		
		/**
		 * Icon from the feed, for example the group icons for folder and series feeds.
		 */
		public int findIndex() {
			return feed.getIconResource(isFavorite());
		}
		
		/**
		 * Entries without a row and group feeds delete their feed. With keepCover, only the cached
		 * entry is removed through the task host and coverUri is forgotten. Otherwise the feed and
		 * the database row are both deleted.
		 */
		public void release(boolean keepCover) {
			if (dbId == 0 || isFolderFeed()) {
				feed.delete();
			} else if (keepCover) {
				Uri uri = getCachedUri();
				if (uri != null) {
					CDisplayApp.getTaskHost().removeEntry(uri, dbId);
					coverUri = null;
				}
			} else {
				feed.delete();
				CDisplayApp.getTaskHost().deleteFromDb(dbId);
			}
		}
		
		/**
		 * Group feeds come from queryGroups; they are never treated as favorites.
		 */
		public boolean isFolderFeed() {
			return feed instanceof FolderFeed;
		}

		/**
		 * dbId 0 without a group feed; every comparator puts such entries first.
		 */
		@Override
		public boolean isFavorite() {
			return dbId == 0 && !isFolderFeed();
		}
		
		/**
		 * Builds a display title. Title "X", volume 2, issues 5 to 6, no fraction, no count, no
		 * subtitle and year 2013 give "X vol.2 #5-6 (2013)". With no title, the file name is used.
		 */
		public String describe() {
			if (title != null) {
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(title);
				if (volumeNumber >= 0) {
					stringBuilder.append(" vol.");
					stringBuilder.append(volumeNumber);
				}
				if (issueStart >= 0) {
					stringBuilder.append(' ');
					stringBuilder.append('#');
					stringBuilder.append(issueStart);
					if (issueMinor >= 0) {
						stringBuilder.append('.');
						stringBuilder.append(issueMinor);
					}
					if (issueEnd > issueStart) {
						stringBuilder.append('-');
						stringBuilder.append(issueEnd);
					}
				}
				if (volumeCount > 0) {
					stringBuilder.append(" (of ");
					stringBuilder.append(volumeCount);
					stringBuilder.append(")");
				}
				if (subtitle != null && !subtitle.isEmpty()) {
					stringBuilder.append(' ');
					stringBuilder.append(subtitle);
				}
				if (seriesId > 0) {
					stringBuilder.append(' ');
					stringBuilder.append('(');
					stringBuilder.append(seriesId);
					stringBuilder.append(')');
				}
				return stringBuilder.toString();
			}
			return feed.getFileName();
		}
	}
	
	public class FolderFeed extends BaseFeed {
		
		public long lastModified;
		
		public int countA;
		
		public int countB;
		
		public boolean hasCover;
		
		public int countC;
		
		public int countD;
		
		public int flagA;
		
		public long updatedAt;
		
		public int sortOrder;
		
		public boolean isEmpty;
		
		public long createdAt;

		FolderFeed(Uri uri) {
			super(uri);
		}

		/**
		 * The root group listing cannot be deleted; a named group releases every comic it lists.
		 */
		@Override
		public boolean delete() {
			Uri uri = getUri();
			String last = uri.getLastPathSegment();
			if (last == null || last.isEmpty()) {
				return false;
			}
			return ComicDatabase.this.releaseEntries(getUri());
		}

		/**
		 * Summed length of the group's comics, so the size comparators order groups by total size.
		 */
		@Override
		public long getSize() {
			return updatedAt;
		}

		/**
		 * Without a name it lists every group of its kind with favorite marks, and with a name it
		 * lists that group's comics.
		 */
		@Override
		public List list(Context activity, boolean toCache, boolean onlyIfLocal, boolean onlyIfHidden, boolean items, Object target) {
			
			Uri uri = getUri();
			String name = uri.getLastPathSegment();
			String field;
			int sort;
			String scheme = uri.getHost();
			switch (scheme) {
			case "folder":
				field = "folder";
				sort = 2;
				break;
			case "series":
				field = "serie";
				sort = 1;
				break;
			default:
				return null;
			}
			
			if (name == null || name.isEmpty()) {
				return ComicDatabase.this.queryGroups(new ArrayList<>(), field, scheme, null, sort, false);
			}
			return ComicDatabase.this.findComicsByField(field, name);
		}

		@Override
		public String getFileName() {
			return getUri().getLastPathSegment();
		}

		/**
		 * Icon by host; any other host gives 0.
		 */
		@Override
		public int getIconResource(boolean opened) {
			String scheme = getUri().getHost();
			switch (scheme) {
				case "folder":
					return R.drawable.ic_group_folder;
				case "series":
					return R.drawable.ic_group_series;
			}
			return 0;
		}

		/**
		 * Latest date among the group's comics.
		 */
		@Override
		public long getLastModified() {
			return lastModified;
		}
	}
	
	/**
	 * Light row handle holding the id, path and local copy uri. Every call in this class passes
	 * flag false, so isFolder is false.
	 */
	public static class ComicItem implements LibraryItem {
		
		public long comicId;
		
		public boolean flag;
		
		public Uri pathUri;
		
		public Uri localUri;
		
		ComicItem(long comicId, boolean flag, Uri pathUri, Uri localUri) {
			this.comicId = comicId;
			this.flag = flag;
			this.pathUri = pathUri;
			this.localUri = localUri;
		}

		@Override
		public boolean isFolder() {
			return flag;
		}

		@Override
		public Uri getLocalUri() {
			return localUri;
		}

		@Override
		public long getId() {
			return comicId;
		}

		@Override
		public Uri getCoverUri() {
			return pathUri;
		}

		@Override
		public boolean isFavorite() {
			return false;
		}
	}
	

    /**
     * Buffers new comic rows and writes them in batches of 500 with one compiled INSERT, adding
     * each new id to the shared list. startRow must come before the setters and addRow after them,
     * and close must be called to write the last batch.
     */
    private static class BatchInserter {
        private final List rows = new ArrayList();
        /**
         * Current row; addRow keeps this array itself, so the next row needs a new startRow.
         */
        private Object[] values = null;
        /**
         * Compiled on the first flush, reused for every later batch and closed in close.
         */
        private SQLiteStatement statement = null;
        private ComicDatabase owner;
        private final List ids;

        BatchInserter(ComicDatabase comicDatabase, List list) {
            this.owner = comicDatabase;
            this.ids = list;
        }

        // Inserts the buffered rows in one transaction and collects the new row ids;
        // rows whose insert fails are skipped.
        private void flush() {
            // The write lock is taken here and not by the caller, so batches run between the
            // caller's own locks.
            SQLiteDatabase writableDatabase = this.owner.getWritableDatabase();
            this.owner.lockWrite();
            try {
                if (this.statement == null) {
                    this.statement = this.owner.getWritableDatabase().compileStatement("INSERT INTO comics(path,serie,title,num_start,num_end,num_version,volume,count,year,category,status,last_page,page_count,favorite,loc_type,length,date,order_path,folder_path,search_name,folder) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                }
                writableDatabase.beginTransaction();
                try {
                    for (int i = 0; i < this.rows.size(); i++) {
                        Object[] objArr = (Object[]) this.rows.get(i);
                        // Column k of the row binds to parameter k + 1. Null binds NULL, and
                        // String, Long and Integer use their matching bind.
                        for (int i3 = 0; i3 < objArr.length; i3++) {
                            Object obj = objArr[i3];
                            if (obj == null) {
                                this.statement.bindNull(i3 + 1);
                            } else if (obj instanceof String) {
                                this.statement.bindString(i3 + 1, (String) obj);
                            } else if (obj instanceof Long) {
                                this.statement.bindLong(i3 + 1, ((Long) obj).longValue());
                            } else if (obj instanceof Integer) {
                                this.statement.bindLong(i3 + 1, ((Integer) obj).intValue());
                            }
                        }
                        long executeInsert;
                        try {
                            executeInsert = this.statement.executeInsert();
                        } catch (Throwable e) {
                            continue;
                        }
                        this.ids.add(Long.valueOf(executeInsert));
                    }
                } finally {
                    // The batch is committed in finally, so rows inserted before a failure are
                    // kept.
                    writableDatabase.setTransactionSuccessful();
                    writableDatabase.endTransaction();
                }
            } finally {
                this.owner.unlockWrite();
                // The buffer is emptied even after a failure, so a row is never written twice.
                this.rows.clear();
            }
        }

        public void setInteger(int i, Integer num) {
            this.values[i] = num;
        }

        public void setValue(int i, Object obj) {
            this.values[i] = obj;
        }

        /**
         * Reaching 500 buffered rows writes them at once, so memory use stays bounded for large
         * folders.
         */
        public void addRow() {
            this.rows.add(this.values);
            if (this.rows.size() == 500) {
                flush();
            }
        }

        /**
         * Writes the rows still buffered, then releases the statement. The owner is cleared, so
         * the inserter cannot be used after this.
         */
        public void close() {
            if (this.rows.size() > 0) {
                flush();
            }
            SQLiteStatement sQLiteStatement = this.statement;
            if (sQLiteStatement != null) {
                sQLiteStatement.close();
            }
            this.statement = null;
            this.owner = null;
        }

        public void startRow() {
            this.values = new Object[21];
        }

        public void setLong(int i, Long l) {
            this.values[i] = l;
        }
    }

    /**
     * Reader settings of one comic as returned by getReadingState; all fields default to 0, and
     * bookmarks stays null when none are stored.
     */
    public class ReadingState {
        public int lastPage = 0;
        public int direction = 0;
        public int crop = 0;
        public int color = 0;
        public SparseBooleanArray bookmarks = null;
    }

    public class FavoritesFeed extends BaseFeed {
        FavoritesFeed(Uri uri) {
            super(uri);
        }

        @Override
        public List list(Context context, boolean z, boolean z2, boolean z3, boolean z4, Object obj) {
            ArrayList arrayList = new ArrayList();
            ComicDatabase.this.queryGroups(arrayList, "serie", "series", null, 1, true);
            ComicDatabase.this.queryGroups(arrayList, "folder", "folder", null, 2, true);
            ComicDatabase.this.lockRead();
            Cursor cursor = null;
            try {
                // Favorite comics whose path lies under a location without flag 2 set
                cursor = ComicDatabase.this.getReadableDatabase().rawQuery("select path, length, date from comics c where path is not null and favorite = 1 and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0", null);
                if (cursor != null) {
                    ComicDatabase.this.readEntries(arrayList, cursor, 0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                ComicDatabase.this.unlockRead();
            }
            return arrayList;
        }
    }

    public class SearchFeed extends BaseFeed {
        SearchFeed(Uri uri) {
            super(uri);
        }

        @Override
        public boolean delete() {
            // With a last path segment present, every entry the search lists is released; the result is
            // whatever releaseEntries reports.
            String lastPathSegment = getUri().getLastPathSegment();
            if (lastPathSegment == null || lastPathSegment.isEmpty()) {
                return false;
            }
            return ComicDatabase.this.releaseEntries(getUri());
        }

        /**
         * t 0 runs a comic search, 1 a series search and 2 a folder search; other values, or an
         * empty q, give null. A missing t makes Integer.parseInt throw.
         */
        @Override
        public List list(Context context, boolean z, boolean z2, boolean z3, boolean z4, Object obj) {
            String queryParameter = getUri().getQueryParameter("q");
            if (queryParameter == null || queryParameter.isEmpty()) {
                return null;
            }
            int parseInt = Integer.parseInt(getUri().getQueryParameter("t"));
            if (parseInt != 0) {
                if (parseInt != 1) {
                    if (parseInt != 2) {
                        return null;
                    }
                    return ComicDatabase.this.loadFolderComics(queryParameter);
                }
                return ComicDatabase.this.loadSeriesComics(queryParameter);
            }
            return ComicDatabase.this.searchComics(queryParameter);
        }
    }

    /**
     * Defaults for virtual feeds. They are directories that cannot be renamed, so syncComics gives
     * any that are not group feeds no row (dbId 0). They are also not hidden, not writable, have
     * size 0 and file type -1.
     */
    public abstract static class BaseFeed extends FtpFileBase {
        private Uri uri;

        BaseFeed(Uri uri) {
            this.uri = uri;
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public Object getRawFile() {
            return null;
        }

        @Override
        public boolean delete() {
            return false;
        }

        @Override
        public long getSize() {
            return 0L;
        }

        @Override
        public String getName() {
            return getFileName();
        }

        @Override
        public String getDirectoryPath() {
            return null;
        }

        @Override
        public boolean isWritable() {
            return false;
        }

        @Override
        public int getFileType() {
            return -1;
        }

        @Override
        public Uri getUri() {
            return this.uri;
        }

        @Override
        public String getFileName() {
            return getUri().getLastPathSegment();
        }

        @Override
        public boolean isDirectory() {
            return true;
        }

        @Override
        public long getLastModified() {
            return 0L;
        }

        @Override
        public boolean canRename(boolean z, boolean z2) {
            return false;
        }
    }
}
