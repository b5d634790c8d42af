package app.comics;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.SparseBooleanArray;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class ComicDatabase extends SQLiteOpenHelper {
    private final Queue queue = new LinkedBlockingQueue();

    private static class BatchInserter {
        private final List rows = new ArrayList();
        /**
         * Null until startRow runs, so calling a setter first throws.
         */
        private Object[] values = null;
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
            SQLiteDatabase writableDatabase = this.owner.getWritableDatabase();
            this.owner.ensureOpen();
            try {
                // The statement is compiled once and reused by every later flush until close.
                if (this.statement == null) {
                    this.statement = this.owner.getWritableDatabase().compileStatement("INSERT INTO comics(path,serie,title,num_start,num_end,num_version,volume,count,year,category,status,last_page,page_count,favorite,loc_type,length,date,order_path,folder_path,search_name,folder) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                }
                writableDatabase.beginTransaction();
                try {
                    for (int i = 0; i < this.rows.size(); i++) {
                        Object[] objArr = (Object[]) this.rows.get(i);
                        // SQLite parameters are 1-based, so slot i binds to placeholder i + 1.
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
                    // Runs from the finally too, so rows inserted before an exception are still
                    // committed.
                    writableDatabase.setTransactionSuccessful();
                    writableDatabase.endTransaction();
                }
            } finally {
                // Runs even when the batch throws, and the buffer is cleared, so a failed batch is
                // not retried.
                this.owner.unlockWrite();
                this.rows.clear();
            }
        }

        public void setInteger(int i, Integer num) {
            this.values[i] = num;
        }

        public void setValue(int i, Object obj) {
            this.values[i] = obj;
        }

        public void addRow() {
            // The array is stored by reference; startRow must run before the next row's setters,
            // or they overwrite this buffered row.
            this.rows.add(this.values);
            // Rows are written in batches of 500 to keep each transaction bounded.
            if (this.rows.size() == 500) {
                flush();
            }
        }

        public void close() {
            if (this.rows.size() > 0) {
                flush();
            }
            SQLiteStatement sQLiteStatement = this.statement;
            if (sQLiteStatement != null) {
                sQLiteStatement.close();
            }
            this.statement = null;
            // With owner cleared, a later flush would throw, so the inserter is not reusable after
            // close.
            this.owner = null;
        }

        public void startRow() {
            // 21 slots, one per INSERT column in order, from path at 0 to folder at 20.
            this.values = new Object[21];
        }

        public void setLong(int i, Long l) {
            this.values[i] = l;
        }
    }

    public class ReadingState {
        /**
         * All fields start at zero, and bookmarks stays null until something sets it.
         */
        public int lastPage = 0;
        public int direction = 0;
        public int crop = 0;
        public int color = 0;
        public SparseBooleanArray bookmarks = null;
    }

    public class DownloadFeed extends BaseFeed {
        DownloadFeed(Uri uri) {
            super(uri);
        }

        @Override
        public List list(Context context, boolean z, boolean z2, boolean z3, boolean z4, Object obj) {
            return ComicDatabase.this.findAllLocalComics();
        }
    }

    public class FolderQuery extends BaseFeed {
        FolderQuery(Uri uri) {
            super(uri);
        }

        @Override
        public List list(Context context, boolean z, boolean z2, boolean z3, boolean z4, Object obj) {
            return ComicDatabase.this.loadUnreadComics();
        }
    }

    public class ComicListing extends BaseFeed {
        ComicListing(Uri uri) {
            super(uri);
        }

        @Override
        public List list(Context context, boolean z, boolean z2, boolean z3, boolean z4, Object obj) {
            return ComicDatabase.this.loadCompletedComics();
        }
    }

    public class FavoritesFeed extends BaseFeed {
        FavoritesFeed(Uri uri) {
            super(uri);
        }

        @Override
        public List list(Context context, boolean z, boolean z2, boolean z3, boolean z4, Object obj) {
            ArrayList arrayList = new ArrayList();
            // Series groups are added with 1 and folder groups with 2, ahead of the favorite
            // comics.
            ComicDatabase.this.loadGroupedCounts(arrayList, "serie", "series", null, 1, true);
            ComicDatabase.this.loadGroupedCounts(arrayList, "folder", "folder", null, 2, true);
            // The read lock is released in the finally even if the query throws.
            ComicDatabase.this.lockRead();
            Cursor cursor = null;
            try {
                // Favorite comics whose path lies under a location without flag 2 set
                cursor = ComicDatabase.this.getReadableDatabase().rawQuery("select path, length, date from comics c where path is not null and favorite = 1 and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0", null);
                if (cursor != null) {
                    ComicDatabase.this.addRows(arrayList, cursor, 0);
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
            // Nothing is deleted here; with a last path segment present, the result is only
            // whatever isFolderUri reports.
            String lastPathSegment = getUri().getLastPathSegment();
            if (lastPathSegment == null || lastPathSegment.isEmpty()) {
                return false;
            }
            return ComicDatabase.this.isFolderUri(getUri());
        }

        @Override
        public List list(Context context, boolean z, boolean z2, boolean z3, boolean z4, Object obj) {
            String queryParameter = getUri().getQueryParameter("q");
            // Parsed before q is checked, so a missing or non-numeric t throws even when q is
            // empty.
            int parseInt = Integer.parseInt(getUri().getQueryParameter("t"));
            // An empty query gives null rather than an empty list.
            if (queryParameter == null || queryParameter.isEmpty()) {
                return null;
            }
            // t selects the source: 0 full search, 1 series, 2 folder; any other value gives null.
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

    public class AllComicsQuery extends BaseFeed {
        AllComicsQuery(Uri uri) {
            super(uri);
        }

        @Override
        public List list(Context context, boolean z, boolean z2, boolean z3, boolean z4, Object obj) {
            return ComicDatabase.this.loadNextComics();
        }
    }

    private static class ComicRow {
        String path;
        long comicId;
        int category;
        boolean isFavorite;
        int locType;
    }

    public static class IndexedValue {
        public int count;
        public long totalLength;

        public IndexedValue(int count, long totalLength) {
            this.count = count;
            this.totalLength = totalLength;
        }
    }

    public interface ComicItem {
        boolean isFavorite();

        Uri getCoverUri();

        long getId();

        Uri getUri();

        boolean isFolder();
    }

    /**
     * A read-only virtual directory identified only by its URI: no size, date or raw file, and
     * every change is refused.
     */
    public abstract static class BaseFeed extends FtpFileBase {
        private Uri uri;

        BaseFeed(Uri uri) {
            this.uri = uri;
        }

        @Override
        public boolean canRead() {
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
            // Can be null for a URI with no path segments, and getName passes that on.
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
