package app.comics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.util.SparseBooleanArray;
import com.galdenor.cdisplay.settings.AppSettings;
import app.content.CDisplayApp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;
import app.media.MediaVolumes;
import app.media.UriFiles;

public class ComicDatabase extends SQLiteOpenHelper {

	private final Queue queue = new LinkedBlockingQueue();
	private boolean closed = false;
	private boolean locationsDirty = false;
	private boolean loaded = false;
	private boolean bookmarksAdded = false;
	private boolean coversDirty = false;
	private boolean cleanupPending = false;
	
	private static class ComicRow {
		long comicId;
		String path;
		int locType;
		int category;
		boolean isFavorite; // loc_count == 0

	}
	
	/**
	 * flag is reported as isFolder. isFavorite is always false. refreshComics builds these with
	 * only an id to pass to deleteComics.
	 */
	public static class ComicItem implements LibraryItem {

		public long comicId;
		public boolean flag;
		public Uri pathUri;
		public Uri localUri;

		ComicItem(long comicId, boolean fl, Uri pathUri, Uri localUri) {
			this.comicId = comicId;
			this.flag = fl;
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

	public static class IndexedValue {
		public int count;
		public long totalLength;

		public IndexedValue(int count, long length) {
			this.count = count;
			this.totalLength = length;
		}

	}

	/**
	 * All comparators share the same head: placeholders first, then folders, then completed
	 * entries. seriesIndex picks the orderSeries rank only when both indices are 0..2, so
	 * orderSeries needs at least 3 slots. Here, ties past that return 0.
	 */
	private static int compareByOrder(boolean orderDirection, int[] orderSeries, BookEntry entry1, BookEntry entry2) {
		int result;
		if (entry1.isPlaceholder()) {
			if (entry2.isPlaceholder()) {
				return compareNullable(entry1.feed.getFileName(), entry2.feed.getFileName());
			} else {
				return -1;
			}
		} else if (entry2.isPlaceholder()) {
			return 1;
		} else {
			result = Boolean.compare(entry2.isFolderEntry(), entry1.isFolderEntry());
			if (result == 0) {
				result = Boolean.compare(entry2.isCompleted(), entry1.isCompleted());
				if (result == 0 && orderDirection) {
					if (entry1.seriesIndex >= 0 && entry1.seriesIndex <= 2 && entry2.seriesIndex >= 0 && entry2.seriesIndex <= 2) {
						result = compareInts(orderSeries[entry1.seriesIndex], orderSeries[entry2.seriesIndex]);
					}
				}
			}
			return  result;
		}
	}

	private static int compareByOrderThenName(boolean orderDirection, int[] orderSeries, BookEntry entry1, BookEntry entry2) {
		int result;
		if (entry1.isPlaceholder()) {
			if (entry2.isPlaceholder()) {
				return compareNullable(entry1.feed.getFileName(), entry2.feed.getFileName());
			} else {
				return -1;
			}
		} else if (entry2.isPlaceholder()) {
			return 1;
		} else {
			result = Boolean.compare(entry2.isFolderEntry(), entry1.isFolderEntry());
			if (result == 0) {
				result = Boolean.compare(entry2.isCompleted(), entry1.isCompleted());
				if (result == 0) {
					if (orderDirection) {
						if (entry1.seriesIndex >= 0 && entry1.seriesIndex <= 2 && entry2.seriesIndex >= 0 && entry2.seriesIndex <= 2) {
							result = compareInts(orderSeries[entry1.seriesIndex], orderSeries[entry2.seriesIndex]);
						}
					}
					if (result == 0) {
						// The negation reverses the file-name order for non-placeholders, while
						// placeholders compare names unnegated.
						result = -compareNullable(entry1.feed.getFileName(), entry2.feed.getFileName());
					}
				}
			}
			return  result;
		}
	}

	private static int compareByOrderThenPattern(final Pattern pattern, boolean orderDirection, int[] orderSeries, BookEntry entry1, BookEntry entry2) {
		int result;
		if (entry1.isPlaceholder()) {
			if (entry2.isPlaceholder()) {
				return compareWithPattern(entry1.feed.getFileName(), entry2.feed.getFileName(), pattern);
			} else {
				return -1;
			}
		} else if (entry2.isPlaceholder()) {
			return 1;
		} else {
			result = Boolean.compare(entry2.isFolderEntry(), entry1.isFolderEntry());
			if (result == 0) {
				result = Boolean.compare(entry2.isCompleted(), entry1.isCompleted());
				if (result == 0) {
					if (orderDirection) {
						if (entry1.seriesIndex >= 0 && entry1.seriesIndex <= 2 && entry2.seriesIndex >= 0 && entry2.seriesIndex <= 2) {
							result = compareInts(orderSeries[entry1.seriesIndex], orderSeries[entry2.seriesIndex]);
						}
					}
					if (result == 0) {
						// Titles are compared with the pattern and negated. Placeholders above use
						// the file name unnegated.
						result = -compareWithPattern(entry1.title, entry2.title, pattern);
						if (result == 0) {
							// Within one series, issue numbers decide before seriesId. Across
							// series, seriesId decides first.
							if (entry1.isSameSeries(entry2)) {
								result = -compareInts(entry1.issueMajor, entry2.issueMajor);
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
								result = -compareInts(entry1.issueMajor, entry2.issueMajor);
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
	 * Modification time breaks ties, oldest first. compareByDateDesc is the same with newest
	 * first.
	 */
	private static int compareByDateAsc(boolean orderDirection, int[] orderSeries, BookEntry entry1, BookEntry entry2) {
		int result;
		long time1 = entry1.feed.getLastModified();
		long time2 = entry2.feed.getLastModified();
		if (entry1.isPlaceholder()) {
			if (entry2.isPlaceholder()) {
				return Long.compare(time1, time2);
			} else {
				return -1;
			}
		} else if (entry2.isPlaceholder()) {
			return 1;
		} else {
			result = Boolean.compare(entry2.isFolderEntry(), entry1.isFolderEntry());
			if (result == 0) {
				result = Boolean.compare(entry2.isCompleted(), entry1.isCompleted());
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

	private static int compareByDateDesc(boolean orderDirection, int[] orderSeries, BookEntry entry1, BookEntry entry2) {
		int result;
		long time1 = entry1.feed.getLastModified();
		long time2 = entry2.feed.getLastModified();
		if (entry1.isPlaceholder()) {
			if (entry2.isPlaceholder()) {
				return Long.compare(time2, time1);
			} else {
				return -1;
			}
		} else if (entry2.isPlaceholder()) {
			return 1;
		} else {
			result = Boolean.compare(entry2.isFolderEntry(), entry1.isFolderEntry());
			if (result == 0) {
				result = Boolean.compare(entry2.isCompleted(), entry1.isCompleted());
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
	 * The file is deleted before the row is updated, so a failed update leaves the row pointing at
	 * a missing file.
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

	public void cleanNetworkLocations(Context context) {
		if (context != null) {
			Uri downloadFolder = AppSettings.getDownloadFolder(context);
			if (downloadFolder != null) {
				pruneFolders(context, downloadFolder);
			}
		}
	}

	public List getLocations(boolean flag) {
		List result = new ArrayList();
		loadLocations(flag, result);
		return result;
	}

	/**
	 * With flag set, only locations with bit 1 of flags are loaded. Rows come in ascending
	 * ordering and are appended to result, not replacing it.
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

	public Location insertLocation(SQLiteDatabase db, String name, int flags, String user, String password, Uri uri) {
		Location location = new Location();
		location.name = name;
		location.flags = flags;
		// The uri column keeps the normalized base uri and full_uri keeps the normalized full uri.
		// findLocation and the location globs work on the base.
		String uriPath = UriUtils.normalizeUri(UriUtils.getBaseUri(uri), true, true, false);
		String fullPath = UriUtils.normalizeUri(uri, true, true, false);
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
		// Setting ordering to the new id makes a new location sort last in loadLocations. If the
		// insert fails, id is -1 and the update matches no row.
		location.id = db.insert("locations", null, cv);
		cv.clear();
		cv.put("ordering", location.id);
		db.update("locations", cv, "id = ?", new String[]{Long.toString(location.id)});
		return location;
	}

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
						// This ends the whole loop, not just this entry. Entries already inserted
						// stay in the table.
						break;
					}
				} else {
					String userInfo = uri.getUserInfo();
					if (userInfo != null) {
						// "bob:pw" gives user "bob" and password "pw". "bob" alone leaves password
						// null.
						String[] creds = userInfo.split(":");
						if (creds.length > 0) {
							user = creds[0];
							if (creds.length > 1) {
								password = creds[1];
							}
						}
						// The authority becomes the bare host, so the stored uri carries no user
						// info.
						uri = uri.buildUpon().authority(uri.getHost()).build();
					}
				}
				String locationName = name != null && !name.isEmpty() ? name : sl.describe();
				Location location = insertLocation(db, locationName, flags, user, password, uri);
				if (location.isNetwork()) {
					// Sent while the write lock is still held.
					CDisplayApp.getInstance().sendRequest(location);
				}
			}
		} finally {
			unlockWrite();
		}
	}

	/**
	 * Each flag is cleared only after its step returns. A step that throws leaves its flag set, so
	 * the next call runs it again.
	 */
	public void flushPending() {
		if (closed) {
			lockWrite();
			try {
				SQLiteDatabase db = getWritableDatabase();
				rebuildComicIndex(db);
				closed = false;
			} finally {
				unlockWrite();
			}
		}
		if (locationsDirty) {
			lockRead();
			try {
				SQLiteDatabase db = getReadableDatabase();
				removeOrphanCovers(db);
				locationsDirty = false;
			} finally {
				unlockRead();
			}
		}
		if (bookmarksAdded) {
			SQLiteDatabase db = getWritableDatabase();
			migrateUris(db);
			bookmarksAdded = false;
		}
		if (loaded) {
			AppSettings.clearHistory(CDisplayApp.getInstance());
			loaded = false;
		}
		if (coversDirty) {
			rebuildCovers();
			coversDirty = false;
		}
		if (cleanupPending) {
			clearMetaCache();
		}
	}

	public boolean hasPendingWork() {
		// Opening the database first means onCreate/onUpgrade have run before the flags are read.
		getReadableDatabase();
		return closed || locationsDirty || loaded || bookmarksAdded || coversDirty || cleanupPending;
	}

	public void clearQueue() {
		queue.clear();
	}

	/**
	 * Bookmark keys are joined in SparseBooleanArray order, which is ascending: keys 3, 10, 25
	 * give "3,10,25". Values are ignored. A null or empty array stores NULL, which lets
	 * refreshComics's cleanup delete the row.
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
	 * Rows are read and the cursor closed under the read lock. Files are checked with no lock
	 * held, then queued rows are deleted. A null pathPrefix means the whole library; otherwise
	 * only paths matching the escaped prefix glob are checked.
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
					// The nested replace/ltrim yields the part of l.uri before its first '?', or
					// the whole uri when it has none, and "|| '*'" turns that into a glob prefix.
					// loc_count is therefore 0 exactly when no location's uri is a prefix of the
					// comic path.
					String where = "select id, path, loc_type, category, (select count(l.id) from locations l where path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) as loc_count from comics where path is not null";
					cursor = db.rawQuery(where, null);
					// Cleared right after the query, so this full scan over every loc_type runs
					// once per setCleanDbNetworkLocations(true), as set by deleteLocation.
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
					// Only the full-scan query can produce 0 here; the other two queries fix
					// loc_count at 1, so case 2 below never queues a row for them.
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
		List mediaVolumes = MediaVolumes.listVolumes(context);
		for (ComicRow comic: all) {
			Uri uri = Uri.parse(comic.path);
			// && binds tighter than ||. A row whose category is switched off in settings is queued
			// without any file check.
			if (comic.category == 0 && queryFolders == false
					|| comic.category == 1 && queryArchives == false
					|| comic.category == 3 && queryPdf == false) {
				todelete.add(new ComicItem(comic.comicId, false, null, null));
			} else {
				// Rows in each loc_type branch are queued only when checkExists returns 0.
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
		
		deleteComics(todelete);

		// The final cleanup runs only for a whole-library refresh. It drops rows with no path,
		// status <= 1 and no bookmarks, across every loc_type only after a full network scan.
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

	public void setFolderFavorite(Uri path, boolean fav) {
		// Appending '*' in the glob matches comics in this folder and in every subfolder below it.
		Object [] args = new Object[]{(fav ? 1 : 0), UriUtils.normalizeUri(path, true, false, false) };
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
	 * Ids are collected under the read lock with the cursor closed, then cleared under a separate
	 * write lock. Only uris where checkHasContent returns 0 and that lie on a storage volume are
	 * cleared.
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
	 * The aggregate always returns one row. With no local copies, sum(length) is NULL and reads
	 * back as 0.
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

	public int countNewChapters() {
		int count = 0;
		lockRead();
		Cursor cursor = null;
		try {
			String where;
			// Counts unread (status 0) comics that are the next issue after the highest read one
			// (status 2) of the same serie and year, and also the same folder when that setting is
			// on. If read issues end at num_end 12, an unread issue with num_start 13 counts.
			// Series with nothing read get NULL from the left join and never match. The comic's
			// path must also fall under a location without flag bit 2.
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
}
