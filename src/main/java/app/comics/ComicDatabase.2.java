package app.comics;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import app.MainApp;
import com.galdenor.cdisplay.imaging.MediaUtils;
import com.galdenor.cdisplay.settings.AppSettings;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;
import metadata.ComicMetadata;
import metadata.LocationType;

/**
 * Opens the comics database and maps its rows to BookEntry objects for listing, syncing and
 * searching.
 */
public class ComicDatabase extends SQLiteOpenHelper {
    /**
     * Holds BookEntry objects for reuse by syncComics.
     */
    private final Queue queue = new LinkedBlockingQueue();

    // Syncs incoming book/folder entries into the local database.
    private void syncComics(List entries, List results, boolean allowRename, boolean checkRename,
            boolean forceRename, boolean collectPending, boolean defaultRightToLeft) {
        try {
            beginWrite();
            SQLiteDatabase writableDatabase = getWritableDatabase();
            writableDatabase.beginTransaction();
            // The lookup cursor is kept between entries and requeried when it is a SQLiteCursor.
            Cursor cursor = null;
            try {
                List pending = new ArrayList();
                int size = entries.size();
                for (int i = 0; i < size; i++) {
                    FtpFileBase file = (FtpFileBase) entries.get(i);
                    // BookEntry objects are taken from the queue when available. An empty queue
                    // returns null, and a new entry is made.
                    BookEntry bookEntry = (BookEntry) this.queue.poll();
                    if (bookEntry == null) {
                        bookEntry = new BookEntry();
                    }
                    // Folder feeds are filled from the feed's own counters and never touch the
                    // comics table.
                    if (file instanceof FolderFeed) {
                        FolderFeed folderFeed = (FolderFeed) file;
                        bookEntry.feed = file;
                        bookEntry.dbId = folderFeed.createdAt;
                        bookEntry.title = folderFeed.getUri().getLastPathSegment();
                        bookEntry.readPages = folderFeed.flagA;
                        int countC = folderFeed.countC;
                        // A feed with countC of zero gets seriesIndex 2 and pageCount -1.
                        // Otherwise, when countA + countD is above zero, pageCount is that sum
                        // minus one: countA 3 and countD 2 give 4.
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
                        bookEntry.flagsC = folderFeed.countA;
                        bookEntry.flagsD = countC;
                        bookEntry.flagsB = folderFeed.countD;
                        bookEntry.flagsA = folderFeed.sortOrder;
                        bookEntry.rating = folderFeed.countB;
                        bookEntry.rightToLeft = folderFeed.hasCover;
                        bookEntry.checked = folderFeed.isEmpty;
                        results.add(bookEntry);
                        continue;
                    }
                    // This normalized form is the key for the path lookup and is also the value
                    // stored in new or attached rows.
                    String path = UriUtils.normalizeUri(file.getUri(), false, true, false);
                    String[] selectionArgs = new String[]{path};
                    // Reads below use fixed indexes 0 to 15, so this order must match them. For
                    // example, index 10 ("year") is read into seriesId and index 11 ("status")
                    // into seriesIndex.
                    String[] columns = new String[]{
                            "id", "last_page", "page_count", "serie", "title", "num_start",
                            "num_end", "num_version", "volume", "count", "year", "status",
                            "favorite", "local", "last_modified", "direction"
                    };
                    lockRead();
                    try {
                        // The first entry runs the query. Later entries rebind the single path
                        // argument and requery the same SQLiteCursor. A cursor of any other type
                        // is closed and set to null in the finally block, so the next entry
                        // queries again.
                        if (cursor == null) {
                            cursor = getReadableDatabase().query("comics", columns, "path = ?", selectionArgs, null, null, null);
                        } else {
                            SQLiteCursor sqliteCursor = (SQLiteCursor) cursor;
                            sqliteCursor.setSelectionArguments(selectionArgs);
                            sqliteCursor.requery();
                        }
                        if (cursor != null && cursor.moveToFirst()) {
                            bookEntry.dbId = cursor.getInt(0);
                            // NULL in last_page or page_count becomes -1.
                            bookEntry.pageCount = cursor.isNull(1) ? -1 : cursor.getInt(1);
                            bookEntry.readPages = cursor.isNull(2) ? -1 : cursor.getInt(2);
                            bookEntry.feed = file;
                            bookEntry.title = cursor.getString(3);
                            bookEntry.subtitle = cursor.getString(4);
                            bookEntry.issueStart = cursor.getInt(5);
                            bookEntry.issueEnd = cursor.getInt(6);
                            bookEntry.issueMinor = cursor.getInt(7);
                            bookEntry.volume = cursor.getInt(8);
                            bookEntry.volumeCount = cursor.getInt(9);
                            bookEntry.seriesId = cursor.getInt(10);
                            bookEntry.seriesIndex = cursor.getInt(11);
                            bookEntry.flagsA = cursor.getInt(12);
                            bookEntry.coverUri = LocationType.parseLocation(cursor.getString(13));
                            if (!cursor.isNull(14)) {
                                // last_modified is stored in seconds and held in milliseconds, so
                                // 60 becomes 60000. A NULL leaves added as it was.
                                bookEntry.added = 1000L * cursor.getLong(14);
                            }
                            int direction = cursor.getInt(15);
                            // A positive direction decides on its own, with 2 or 4 meaning right
                            // to left. Zero or a negative value falls back to defaultRightToLeft.
                            bookEntry.rightToLeft = direction > 0 ? direction == 2 || direction == 4 : defaultRightToLeft;
                        }
                    } finally {
                        if (cursor != null && !(cursor instanceof SQLiteCursor)) {
                            cursor.close();
                            cursor = null;
                        }
                        unlockRead();
                    }
                    // A positive id means the path already had a row, so nothing is inserted.
                    long id = bookEntry.dbId;
                    if (id > 0L) {
                        skipEntry(file, bookEntry, id, bookEntry.seriesIndex, bookEntry.added, bookEntry.pageCount, bookEntry.readPages);
                        results.add(bookEntry);
                        continue;
                    }
                    boolean isDirectory = file.isDirectory();
                    // A directory is not inserted when rename checking is off or it cannot be
                    // renamed. Its dbId is set to 0, and when collectPending is set it is queued
                    // for the single refreshCounts call after the loop.
                    if (isDirectory && (!checkRename || !file.canRename(allowRename, forceRename))) {
                        bookEntry.feed = file;
                        bookEntry.dbId = 0L;
                        if (collectPending) {
                            pending.add(bookEntry);
                        }
                    } else {
                        // Metadata objects are pooled. recycle in the finally block returns this
                        // one even when parsing or a query throws.
                        ComicMetadata metadata = ComicMetadata.obtain();
                        try {
                            metadata.parse(file.getUri());
                            List conditions = new ArrayList();
                            List conditionArgs = new ArrayList();
                            // Only rows with no path can be claimed by metadata, so a file never
                            // takes over a row that already belongs to another path.
                            conditions.add("path is null");
                            String series = metadata.series;
                            if (series != null && !series.isEmpty()) {
                                conditions.add("serie = ?");
                                conditionArgs.add(metadata.series);
                            } else {
                                conditions.add("serie is null");
                            }
                            String title = metadata.title;
                            if (title != null && !title.isEmpty()) {
                                conditions.add("title = ?");
                                conditionArgs.add(metadata.title);
                            } else {
                                conditions.add("title is null");
                            }
                            // A missing issue (below zero) is matched as the literal num_start =
                            // -1 and adds no arguments. Missing volume or year (zero or below) is
                            // matched as -1.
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
                            // Conditions are joined with " and " in the order they were added.
                            // conditionArgs was filled in the same order, so each value lines up
                            // with its placeholder. For example, a series with no title and issue
                            // 5 gives "path is null and serie = ? and title is null and num_start
                            // = ? and num_end = ? and num_version = ? and volume = ? and year = ?"
                            // with 5 bound values.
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
                                    bookEntry.volume = match.getInt(8);
                                    bookEntry.volumeCount = match.getInt(9);
                                    bookEntry.seriesId = match.getInt(10);
                                    bookEntry.seriesIndex = match.getInt(11);
                                    bookEntry.flagsA = match.getInt(12);
                                    bookEntry.coverUri = LocationType.parseLocation(match.getString(13));
                                    if (!match.isNull(14)) {
                                        bookEntry.added = match.getLong(14) * 1000L;
                                    }
                                    int direction = match.getInt(15);
                                    // Unlike the path lookup, defaultRightToLeft is not applied
                                    // here, so a stored direction of zero or below gives left to
                                    // right.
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
                                // Each beginWrite is paired with its own unlockWrite.
                                beginWrite();
                                try {
                                    getWritableDatabase().execSQL("update comics set path = ?, order_path = ?, folder_path = ?, search_name = ?, loc_type = ?, folder = ? where id = ?", updateArgs);
                                } finally {
                                    unlockWrite();
                                }
                                skipEntry(file, bookEntry, bookEntry.dbId, bookEntry.seriesIndex, bookEntry.added, bookEntry.pageCount, bookEntry.readPages);
                                results.add(bookEntry);
                                continue;
                            }
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("path", path);
                            bookEntry.feed = file;
                            contentValues.put("serie", metadata.series);
                            bookEntry.title = metadata.series;
                            contentValues.put("title", metadata.title);
                            bookEntry.subtitle = metadata.title;
                            contentValues.put("num_start", Integer.valueOf(metadata.issue));
                            bookEntry.issueStart = metadata.issue;
                            contentValues.put("num_end", Integer.valueOf(metadata.issueEnd));
                            bookEntry.issueEnd = metadata.issueEnd;
                            contentValues.put("num_version", Integer.valueOf(metadata.issueFraction));
                            bookEntry.issueMinor = metadata.issueFraction;
                            contentValues.put("volume", Integer.valueOf(metadata.volume));
                            bookEntry.volume = metadata.volume;
                            contentValues.put("count", Integer.valueOf(metadata.total));
                            bookEntry.volumeCount = metadata.total;
                            contentValues.put("year", Integer.valueOf(metadata.year));
                            // seriesId carries the year, matching column 10 of the lookups.
                            bookEntry.seriesId = metadata.year;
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
                            beginWrite();
                            try {
                                // insert returns -1 on failure. The entry is still added to
                                // results, but skipEntry is not called because the id is not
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
                        // A new row starts with status 0, no added time and pageCount -1.
                        skipEntry(file, bookEntry, newId, 0, 0L, -1, bookEntry.readPages);
                    }
                    results.add(bookEntry);
                }
                // Runs once after all entries, inside the same transaction and write lock.
                refreshCounts(pending, false);
            } finally {
                try {
                    // The reused cursor is closed before the transaction ends and the write lock
                    // is released.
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
            throw rethrowUnchecked(th);
        }
    }

    // Queries comic rows for simple or metadata-based search text.
    private List searchComics(String query) {
        ArrayList list = new ArrayList();
        List conditions = new ArrayList();
        List conditionArgs = new ArrayList();
        if (AppSettings.isSimpleSearch(MainApp.getInstance())) {
            conditions.add("path is not null");
            conditions.add("search_name like ?");
            // Keeps only rows under a location whose flags lack bit 2. The nested replace/ltrim
            // cuts each location uri at its first '?', so "/books?id" becomes the glob "/books*".
            // A uri without '?' is used whole.
            conditions.add("(select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0");
            // Spaces become wildcards, so "bat man" matches "%bat%man%".
            conditionArgs.add("%" + query.replace(' ', '%') + "%");
        } else {
            ComicMetadata metadata = ComicMetadata.obtain();
            try {
                metadata.parseName(query);
                conditions.add("path is not null");
                String series = metadata.series;
                if (series != null && !series.isEmpty()) {
                    // The parsed series text may match either the serie or the title column.
                    conditions.add("(serie like ? or title like ?)");
                    String pattern = "%" + metadata.series.replace(" ", "%") + "%";
                    conditionArgs.add(pattern);
                    conditionArgs.add(pattern);
                }
                // Keeps rows whose issue range covers the whole requested range. Issue 3 to 5
                // keeps rows with num_start at most 3 and num_end at least 5.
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
        // Both branches add "path is not null", so this always holds.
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
                    addRows(list, cursor, 100);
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
        if (first != null) {
            // A null string sorts after any non-null one, and two nulls compare equal.
            return second != null ? ComicMetadata.compareNames(first, second, pattern, true) : -1;
        } else {
            if (second != null) {
                return 1;
            }
            return 0;
        }
    }

    // Finds comics with a field matching the provided value.
    private List findComicsByField(String column, String value) {
        ArrayList list = new ArrayList();
        String[] selectionArgs = new String[]{value};
        lockRead();
        Cursor cursor = null;
        try {
            // column is placed into the SQL text, so it must be a column name of comics. Only
            // value is bound as an argument.
            cursor = getReadableDatabase().rawQuery("select path, length, date from comics c where path is not null and " + column + " = ? and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0", selectionArgs);
            if (cursor != null) {
                addRows(list, cursor, 0);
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
        ArrayList list = new ArrayList();
        lockRead();
        Cursor cursor = null;
        try {
            // Returns every row with a path and a non-null local value, with no location filter.
            cursor = getReadableDatabase().rawQuery("select path, length, date from comics c where path is not null and local is not null", null);
            if (cursor != null) {
                addRows(list, cursor, 0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            unlockRead();
        }
        return list;
    }
}
