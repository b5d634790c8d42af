package app.comics;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.galdenor.cdisplay.MainApplication;
import com.galdenor.cdisplay.imaging.MediaUtils;
import com.galdenor.cdisplay.settings.AppSettings;

import app.content.CDisplayApp;
import app.media.FileNameParser;
import app.media.MediaVolumes;
import app.media.UriFiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;

public class ComicDatabase extends SQLiteOpenHelper {
  private static final String TABLE_NAME = "comics";
  private static ComicDatabase cb;
  private final Lock writeLock = rwLock.writeLock();
  private final Lock readLock = rwLock.readLock();

  private void unlockRead() {
    readLock.unlock();
  }

  private void lockWrite() {
    writeLock.lock();
  }

  /**
   * The instance is built on the first call; the context passed to later calls is ignored.
   */
  public static ComicDatabase getInstance(Context context) {
    if(cb==null)
      cb = new ComicDatabase(context);
    return cb;
  }

  public static class ComicItem implements ComicItem2 {
    public long comicId;
    public boolean flag;
    public Uri pathUri;
    public Uri localUri;

    ComicItem(long j2, boolean flag2, Uri u, Uri u2) {
      this.comicId = j2;
      this.flag = flag2;
      this.pathUri = u;
      this.localUri = u2;
    }

    @Override
    public boolean isFolder() {
      return this.flag;
    }

    @Override
    public Uri getUri3() {
      return localUri;
    }

    @Override
    public long getId() {
      return this.comicId;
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

  private List loadCompletedComics() {
    ArrayList arrayList = new ArrayList();
    SQLiteDatabase readableDatabase = getReadableDatabase();
    Cursor query = null;

    String str = "path is not null and status = 2 and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0";

    // The read lock is held until the cursor is closed in the finally block.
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
      if (AppSettings.isNextIssueEnabled(app)) {
        if (AppSettings.matchSeriesByFolder(app)) {
          // Groups comics with status 2 by series and folder and takes their highest num_end and
          // volume. It then adds each status 0 comic whose num_start is one past that issue
          // number, or whose volume is one past that volume. For example, if issues 1 to 3 have
          // status 2, issue 4 is added. The ">= 0" checks drop groups with negative numbers, and
          // unmatched left-join rows compare as null, so they never match.
          nextQuery = readableDatabase.rawQuery("select path, length, date from comics c left join (select serie, folder_path, max(num_end) as num_end, max(volume) as volume from comics where status = 2 group by serie, folder_path) as r on r.serie = c.serie and r.folder_path = c.folder_path where path is not null and c.status = 0 and ((r.num_end >= 0 and c.num_start = r.num_end + 1) or (r.volume >= 0 and c.volume = r.volume + 1)) and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0",
              null);
        } else {
          // Same rule, but groups also split by year, and a candidate matches a group that shares
          // either its year or its folder.
          nextQuery = readableDatabase.rawQuery("select path, length, date from comics c left join (select serie, year, folder_path, max(num_end) as num_end, max(volume) as volume from comics where status = 2 group by serie, folder_path, year) as r on r.serie = c.serie and (r.year = c.year or r.folder_path = c.folder_path) where path is not null and c.status = 0 and ((r.num_end >= 0 and c.num_start = r.num_end + 1) or (r.volume >= 0 and c.volume = r.volume + 1)) and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0",
              null);
        }
      }
      if (nextQuery != null) {
        readEntries(arrayList, nextQuery, 0);
      }
    } finally {
      // Both cursors are closed before the read lock is released, on success or failure.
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

  private ComicItem findAdjacentComic(Uri uri, boolean forward) {
    StringBuilder builder = new StringBuilder();
    ArrayList fields = new ArrayList();

    builder.append("select c.id, c.path, c.local from ").append(TABLE_NAME).append(" c where c.order_path is not null and ");
    // Forward takes the smallest order_path greater than the decoded, normalized uri. Backward
    // takes the largest smaller one.
    builder.append("(select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 ").append("and c.order_path ");
    if(forward)
      builder.append("> ? ");
    else
      builder.append("< ? ");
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
   * Binds SQL NULL for a null string instead of passing the null to bindString.
   */
  private void bindOptionalString(SQLiteStatement statement, int index, String str) {
    if (str != null) {
      statement.bindString(index, str);
    } else {
      statement.bindNull(index);
    }
  }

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

  private List loadFolderComics(String path) {
    return loadGroupedCounts(new ArrayList(), "folder", "folder", path, 2, false);
  }

  private List loadSeriesComics(String series) {
    return loadGroupedCounts(new ArrayList(), "serie", "series", series, 1, false);
  }

  public static Uri.Builder buildUri(String str, String str2, int i, String path, String str4) {
    Uri.Builder builder = new Uri.Builder();
    builder.scheme(str);
    StringBuilder authority = new StringBuilder();
    if (str2 != null) {
      String[] strArrS0 = str2.split("/");
      for (int i3 = 0; i3 < strArrS0.length; i3++) {
        if (i3 == 0) {
          authority.append(strArrS0[i3]);
          // The port is attached to the first '/' segment only, and only when positive. For
          // example, "server/share" with 445 gives "server:445/share". The segments are used as
          // already encoded.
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
    if (PathUtil.isFileScheme(str)) {
      File file = new File(path);
      if (file.exists()) {
        try {
          // For an existing file the canonical path is used, resolving links. An IOException falls
          // back to the given path.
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
      // The query string is taken as already encoded.
      builder.encodedQuery(str4);
    }
    return builder;
  }

  private void normalizeLocations() {
    Iterator locations = getLocations(false).iterator();
    while (locations.hasNext()) {
      Location location = (Location) locations.next();
      // The normalized uri is kept on the in-memory location even when it equals the stored one.
      location.normalizedUri = PathUtil.normalize(location.uri);
      if (!location.normalizedUri.equals(location.uri)) {
        String[] strArr = {PathUtil.normalizeUri(location.normalizedUri, true, true, false),
            Long.toString(location.id)};
        // The write lock is taken per changed location, only around its update.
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
              // The second flag is true when the old path ends in '/' or has no extension.
              comicArgs[0] = PathUtil.normalizeUri(uriFromFileUri, string.endsWith("/") || MediaUtils.getExtension(string).isEmpty(), false, false);
              comicArgs[1] = MediaUtils.normalizeAppUri(uriFromFileUri);
              comicArgs[2] = MediaUtils.getParentUri(uriFromFileUri);
              comicArgs[3] = rawQuery.getString(0);
            } else {
              // If the file uri cannot be mapped, path, order_path and folder_path are nulled. The
              // row then drops out of every "path is not null" query.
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
      // A failure stops this first pass but still runs the location pass below. Errors in that
      // second pass are not caught here.
      th.printStackTrace();
    } finally {
      if (rawQuery != null) {
        rawQuery.close();
      }
    }
    Object[] objArr = new Object[2];
    Cursor cursor = null;
    try {
      cursor = database.rawQuery("select id, uri from locations where uri like 'file://%'", null);
      if (cursor != null && cursor.moveToFirst()) {
        do {
          Uri uri = Uri.parse(cursor.getString(1));
          Uri uriFromFileUri2 = SafFile.fromFileUri(CDisplayApp.getInstance(), uri, portableVolumes);
          if (uriFromFileUri2 != null) {
            objArr[0] = PathUtil.normalizeUri(uriFromFileUri2, true, false, false);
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

  private void clearMetaCache() {
    MediaUtils.deleteFile(CDisplayApp.getInstance().getCacheDir().getPath() + "/metas", true);
  }

  private void removeOrphanCovers(SQLiteDatabase database) {
    try {
      MainApplication app = (MainApplication)CDisplayApp.getInstance();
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
        // Cache files are named "<id>.<extension>". 46 is '.', so this keeps everything before the
        // last dot.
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
              // A cached file is copied out only when its id has a row and that row's path
              // resolves to a document. Otherwise the file is left alone.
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
          // A file whose name is not a numeric id is deleted.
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

  private void rebuildComicIndex(SQLiteDatabase database) {
    FileNameParser parser = FileNameParser.obtain();
    Cursor rawQuery = null;
    SQLiteStatement sQLiteStatement = null;
    try {
      database.beginTransaction();
      // One compiled statement is reused for every row inside a single transaction. All 13
      // parameters are rebound each time, so no value carries over from the previous row.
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
      // The parser is shared through obtain/recycle, so it is returned even when parsing throws.
      parser.recycle();
    }
  }

  /**
   * If i is positive, at most i rows are read; with 0 every row is read. The list3list value is
   * handed from one collectEntries call to the next, so later rows see what earlier rows built.
   */
  private void readEntries(List list, Cursor cursor, int i) {
    if (cursor.moveToFirst()) {
      List list3list = null;

      int o = 0;
      do {
        Uri path = Uri.parse(cursor.getString(0));
        ++o;

        list3list = PathUtil.collectEntries(this, list3list, list, path
            , cursor.getLong(1), cursor.getLong(2));

        if (i > 0 && o == i) {
          break;
        }
      } while (cursor.moveToNext());
    }
  }

  /**
   * The result is 0 when z is set; 1 for zip, rar, 7z and tar; 3 for pdf; and 2 for any other
   * extension.
   */
  public static int archiveType(String str, boolean z) {
    if (z) {
      return 0;
    }
    switch (MediaUtils.getExtension(str)) {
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

  private ComicItem findNextInFolder(String str, FileNameParser fileNameParser, boolean z) {
    StringBuilder sb = new StringBuilder();
    ArrayList arrayList = new ArrayList();

    ComicItem result2 = null;
    sb.append("select c.id, c.path, c.local from ").append(TABLE_NAME).append(" c where c.path is not null and ");
    // Finds the neighbouring comic in the same folder whose series sorts just after (or before)
    // the given title. limit 1 returns only the closest one.
    sb.append("(select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 ").append("and c.folder_path == ? and c.serie ");
    arrayList.add(str);
    arrayList.add(fileNameParser.title);
    if (z) {
        sb.append("> ? ");
    } else {
      sb.append("< ? ");
    }
    if (z) {
      sb.append("order by c.serie, c.volume, c.num_start, c.num_version ");
    } else {
      // Backward order sorts on num_end rather than num_start, so the nearest preceding issue
      // range ends up first.
      sb.append("order by c.serie desc, c.volume desc, c.num_end desc, c.num_version desc ");
    }
    sb.append("limit 1");
    result2 = queryOne(sb.toString(), arrayList);
    return result2;
  }

  private ComicItem findNextInSeries(String str, FileNameParser fileNameParser, boolean z) {
    StringBuilder sb = new StringBuilder();
    ArrayList arrayList = new ArrayList();

    ComicItem result2 = null;
    sb.append("select c.id, c.path, c.local from ").append(TABLE_NAME).append(" c where c.path is not null and ");
    sb.append("(select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 ").append("and folder_path == ? and c.serie == ? and c.year ");
    arrayList.add(str);
    arrayList.add(fileNameParser.title);
    arrayList.add(Integer.toString(fileNameParser.year));
    if (z) {
      sb.append("> ? ");
    } else {
      // Going backward also requires a positive year, so comics with year 0 or below are never
      // chosen in that direction.
      sb.append("< ? and c.year > 0 ");
    }
    if (z) {
      sb.append("order by c.year, c.volume, c.num_start, c.num_version ");
    } else {
      sb.append("order by c.year desc, c.volume desc, c.num_end desc, c.num_version desc ");
    }
    sb.append("limit 1");
    result2 = queryOne(sb.toString(), arrayList);
    return result2;
  }

  private long findComicId(Uri uri) {
    String[] columns = {"id"};
    String[] args = {PathUtil.normalizeUri(uri, false, true, false)};
    lockRead();
    Cursor cursor = null;
    try {
      cursor = getReadableDatabase().query(TABLE_NAME, columns, "path = ?", args, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        return cursor.getLong(0);
      }
      // Returns 0 when no comic has this normalized path.
      return 0L;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      unlockRead();
    }
  }

  private boolean releaseEntries(Uri uri) {
    List entries;
    try {
      entries = queryEntries(uri, false, 0, false, false, false, true, true, false, false, null);
    } catch (IOException e) {
      // Returns false only when the lookup throws. A null result still counts as success.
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
   * added date, and a cover column whose non-null value sets hasCover.
   */
  private void addGroupFeeds(List list, Cursor cursor, String group) {
    if (cursor != null && cursor.moveToFirst()) {
      do {
        // groups without any comic are skipped
        if (cursor.getInt(1) > 0) {
          Uri uri = MediaUtils.makeUri("app", group, cursor.getString(0));
          FolderFeed feed = new FolderFeed(uri);
          feed.count = cursor.getInt(1);
          feed.readCount = cursor.getInt(2);
          feed.readingCount = cursor.getInt(3);
          feed.unreadCount = cursor.getInt(4);
          feed.newCount = cursor.getInt(5);
          feed.localCount = cursor.getInt(6);
          feed.lastDate = cursor.getLong(7);
          feed.addedDate = cursor.getLong(8);
          if (!cursor.isNull(9)) {
            feed.hasCover = true;
          }
          feed.size = 0L;
          feed.loaded = false;
          list.add(feed);
        }
      } while (cursor.moveToNext());
    }
  }

  private static int compare(int i, int i2) {
    if (i < i2) {
      return -1;
    }
    return i == i2 ? 0 : 1;
  }

  /**
   * Nulls sort after every non-null string, and two nulls are equal.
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

  public static int compareName(final boolean reverse, final int[] order, final BookEntry left, final BookEntry right) {
    return compareByTimeDesc(reverse, order, left, right);
  }

  public static int compareDate(final boolean reverse, final int[] order, final BookEntry left, final BookEntry right) {
    return compareByTitleAsc(reverse, order, left, right);
  }

  public static int compareOrder(final boolean reverse, final int[] order, final BookEntry left, final BookEntry right) {
    return compareByDateDesc(reverse, order, left, right);
  }

  public static int compareSize(final boolean reverse, final int[] order, final BookEntry left, final BookEntry right) {
    return compareByTitleDesc(reverse, order, left, right);
  }
}
