package app.comics;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import app.content.CDisplayApp;
import app.media.ComicMetadata;
import app.media.UriFiles;
import com.galdenor.cdisplay.imaging.MediaUtils;
import com.galdenor.cdisplay.settings.AppSettings;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.regex.Pattern;

public class ComicDatabase extends SQLiteOpenHelper {
	private final Queue queue = new LinkedBlockingQueue();
	private final Lock writeLock = rwLock.writeLock();
	private final Lock readLock = rwLock.readLock();

	private void lockRead() {
		readLock.lock();
	}

	private void unlockWrite() {
		writeLock.unlock();
	}

	/**
	 * flag is the folder bit. The cover uri is the comic path, and the item is never a favorite.
	 */
	public static class ComicItem implements LibraryItem {
		public long comicId;
		public Uri pathUri;
		public Uri localUri;
		public boolean flag;

		ComicItem(long comicId, boolean folder, Uri pathUri, Uri localUri) {
			this.comicId = comicId;
			this.flag = folder;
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
	 * The index name is table_column_index, so comics and path give comics_path_index. IF NOT
	 * EXISTS makes repeat calls no-ops, and both names are spliced into the SQL text.
	 */
	private void createIndex(SQLiteDatabase db, String tableName, String columnName, boolean unique) {
		db.execSQL(String.format(Locale.US, unique ? "CREATE UNIQUE INDEX IF NOT EXISTS %1$s_%2$s_index on %1$s(%2$s);"
				: "CREATE INDEX IF NOT EXISTS %1$s_%2$s_index on %1$s(%2$s);", tableName, columnName));
	}

	private ComicItem findNeighborInSeries(String folderPath, ComicMetadata metadata, boolean next) {
		StringBuilder sb = new StringBuilder();
		ArrayList<String> args = new ArrayList<>();
		// A comic counts only if its path starts with the uri of some location whose flag bit 2 is
		// clear. The location uri is cut at its first '?' before '*' is added, so "a/b?x" matches
		// paths under "a/b". A uri with no '?' is used whole.
		sb.append("select c.id, c.path, c.local from comics c where c.path is not null and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, " +
				"ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and c.serie == ? and (c.year == ? or c.folder_path == ?) ");
		// Placeholder order must follow the SQL text: serie, year, folder path, then the six
		// values of the branch below.
		args.add(metadata.title);
		args.add(Integer.toString(metadata.year));
		args.add(folderPath);

		if (next) {
			// The next branch compares against the current issue end and the previous branch
			// against its start, so a multi-issue comic is stepped over as a whole. Ties on issue
			// number fall back to num_version, compared with issueFraction.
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

	private ComicItem findNeighborInFolderYear(String folderPath, ComicMetadata metadata, boolean next) {
		StringBuilder sb = new StringBuilder();
		ArrayList<String> args = new ArrayList<>();
		sb.append("select c.id, c.path, c.local from comics c where c.path is not null and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, " +
				"ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and c.folder_path == ? and c.serie == ? ");
		args.add(folderPath);
		args.add(metadata.title);
		// A year of zero or below adds no year filter. Otherwise comics with year -1 also match,
		// so undated entries stay in the series.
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

	private ComicItem findNeighborByYear(ComicMetadata metadata, boolean next) {
		StringBuilder sb = new StringBuilder();
		ArrayList<String> args = new ArrayList<>();
		sb.append("select c.id, c.path, c.local from comics c where c.path is not null and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, " +
				"ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and c.serie == ? and c.year ");

		if (next) {
			sb.append("> ? ");
		} else {
			// Comics without a positive year are never a previous neighbor. Going forward, a
			// current year of 0 or -1 lets any dated comic match.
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

	private ComicItem findNeighborBySerie(ComicMetadata metadata, boolean next) {
		StringBuilder sb = new StringBuilder();
		ArrayList<String> args = new ArrayList<>();
		sb.append("select c.id, c.path, c.local from comics c where c.path is not null and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, " +
				"ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and c.serie ");

		// Plain string order on serie: next gives the first issue of the following series, and
		// previous gives the last issue of the preceding one.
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
	 * Each '*' gets a backslash in front, and one '*' is appended: "a*b" becomes "a\*b*".
	 */
	private static String escapeGlob(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '*') {
				sb.append('\\');
			}
			sb.append(c);
		}
		sb.append('*');
		return sb.toString();
	}

	private List queryGroups(List list, String column, String groupKind, String filter, int favoriteType, boolean favoritesOnly) {
		SQLiteDatabase db = getReadableDatabase();
		lockRead();
		Cursor cur = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select ");
			// column is spliced into the SQL text, so it must be a column name.
			sb.append(column);
			// Per group this gives the value, comics in the library, favorites, pending, started,
			// read, local copies, total length and latest date of library comics, then the
			// favorite type. Multiplying by lib makes comics outside a location add 0 to length
			// and date.
			sb.append(", sum(lib), sum(favorite), sum(case when lib = 1 and (status <= 1 or last_page >= 0) then 1 else 0 end), sum(case when status > 0 and last_page >= 0 then 1 else 0 end),sum(case when status = 2 then 1 else 0 end), sum(case when local is not null then 1 else 0 end), sum(lib * length), max(lib * date), fav from (select ");
			sb.append(column);
			// lib is 1 only when the comic has a path and a non-null group value, and sits under
			// an active location.
			sb.append(", id, favorite, status, local, last_page, length, date, case when path is not null and ");
			sb.append(column);
			sb.append(" is not null and ");
			sb.append("(select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0");
			sb.append(" then 1 else 0 end as lib, ");
			if (favoriteType > 0) {
				sb.append("type as fav from comics c ");
				// An inner join keeps only values with a favorites row of this type. A left join
				// keeps all values, with fav null where there is none.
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
				// The filter matches anywhere in the value.
				args = new String[]{"%" + filter + "%"};
			} else {
				args = null;
			}
			cur = db.rawQuery(sb.append("group by ").append(column).toString(), args);
			readGroups(list, cur, groupKind);
		} finally {
			if (cur != null) cur.close();
			unlockRead();
		}
		return list;
	}

	// Cursors are reused from one entry to the next by rebinding their selection arguments.
	private void loadFolderStats(List list, boolean recursive) {
		// Recursive counting is used when asked for or enabled in settings, and only for uris that
		// support glob. It counts every comic whose folder_path starts with the folder.
		boolean useGlob = recursive || AppSettings.isRecursiveCountEnabled(CDisplayApp.getContext());
		SQLiteDatabase db = getReadableDatabase();
		Cursor globCursor = null;
		Cursor folderCursor = null;
		try {
			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				BookEntry entry = (BookEntry) iterator.next();
				String[] args = new String[]{PathUtils.toFolderPath(entry.feed.getUri(), true, false, false)};
				// The read lock is held per entry, so writers can run between entries.
				lockRead();
				try {
					Cursor cur;
					if (useGlob && PathUtils.supportsGlob(entry.feed.getUri())) {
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
					// The aggregate always returns exactly one row. With no matching comics,
					// sum(1) is null and reads as 0, so the entry keeps its old counts.
					if (cur != null && cur.moveToFirst()) {
						do {
							int count = cur.getInt(0);
							if (count > 0) {
								int favorites = cur.getInt(1);
								int pending = cur.getInt(2);
								int started = cur.getInt(3);
								int read = cur.getInt(4);
								int local = cur.getInt(5);
								long length = cur.getLong(6);
								entry.readCount = read;
								entry.pendingCount = pending;
								entry.startedCount = started;
								entry.localCount = local;
								entry.comicCount = count;
								entry.totalLength = length;
								// seriesIndex is 2 when nothing is pending, 1 when something is
								// read or started, and 0 when nothing is begun. lastReadIndex is
								// read + started - 1, so 3 read and 1 started give 3. When nothing
								// is begun, lastReadIndex is left unchanged.
								if (pending == 0) {
									entry.seriesIndex = 2;
									entry.lastReadIndex = -1;
								} else {
									int index = read + started;
									if (index > 0) {
										entry.seriesIndex = 1;
										index--;
										entry.lastReadIndex = index;
									} else {
										entry.seriesIndex = 0;
									}
								}
								entry.favoriteCount = favorites;
							}
						} while (cur.moveToNext());
					}
				} finally {
					unlockRead();
				}
			}
		} finally {
			// The reused cursors are closed once, after all entries.
			if (globCursor != null) globCursor.close();
			if (folderCursor != null) folderCursor.close();
		}
	}

	private ComicItem findNeighborByOrderPath(Uri comicUri, boolean next, String folderUri) {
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
		// order_path is compared against the decoded, normalized uri, so both must be in the same
		// form for the string order to hold.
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
	 * Any null argument, such as a missing title, returns null without running the query. Only the
	 * first row is read, and the item is never a folder.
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
				// Column 2 is null when the comic has no local copy.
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
	 * Comics keep their rows but lose path, order_path and folder_path, which drops them from
	 * every query that requires a path. An empty list takes no lock.
	 */
	private void clearComicPaths(List list) {
		if (list.size() > 0) {
			for (ComicItem item : (List<ComicItem>) list) {
				deleteCachedFiles(item.comicId);
			}
			// Cached files are removed before the write lock is taken.
			lockWrite();
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			try (SQLiteStatement statement = db.compileStatement("update comics set path = null, order_path = null, folder_path = null where id = ?")) {
				for (ComicItem item : (List<ComicItem>) list) {
					statement.bindLong(1, item.comicId);
					statement.execute();
				}
			} finally {
				// The transaction is marked successful in finally, so rows updated before an
				// exception are still committed.
				db.setTransactionSuccessful();
				db.endTransaction();
				unlockWrite();
			}
		}
	}

	/**
	 * Cached files go for every comic in the category that has a path. Comics with status above 0
	 * then lose their paths but keep their row, and those at 0 or below are deleted. Database
	 * errors are printed and swallowed.
	 */
	private void deleteCategory(int category) {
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
			// The read lock is released before the write lock is taken.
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
	 * Hidden entries pass only with showHidden, and directories pass whatever their file type.
	 */
	public static boolean isVisible(FtpFileBase feed, boolean allowUnknown, boolean includeFolders, boolean showHidden) {
		return (showHidden || !feed.isHidden()) && (feed.isDirectory() || MediaUtils.isBookFile(feed.getFileName(), allowUnknown, includeFolders));
	}

	public static int compareVolume(boolean folderDepth, int[] volumeOrder, BookEntry left, BookEntry right) {
		return compareVolumes(folderDepth, volumeOrder, left, right);
	}

	public static int compareVolumeNumber(boolean folderDepth, int[] volumeOrder, BookEntry left, BookEntry right) {
		return compareByVolumeNumber(folderDepth, volumeOrder, left, right);
	}

	public static int comparePatterned(Pattern pattern, boolean folderDepth, int[] volumeOrder, BookEntry left, BookEntry right) {
		return comparePatternedByName(pattern, folderDepth, volumeOrder, left, right);
	}

	public static int compareSeries(boolean folderDepth, int[] volumeOrder, BookEntry left, BookEntry right) {
		return compareSeriesDate(folderDepth, volumeOrder, left, right);
	}

	public static int compareNumbers(boolean folderDepth, int[] volumeOrder, BookEntry left, BookEntry right) {
		return compareIssueOrder(folderDepth, volumeOrder, left, right);
	}

	/**
	 * The order is favorites first (by file name), then directories, then entries with a volume,
	 * then volumeOrder by seriesIndex, then file name.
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

		int order = Boolean.compare(right.isDirectory(), left.isDirectory());
		if (order != 0) {
			return order;
		}
		order = Boolean.compare(right.hasVolume(), left.hasVolume());
		if (order != 0) {
			return order;
		}
		// volumeOrder must hold at least three entries. A seriesIndex outside 0 to 2 on either
		// side skips this step.
		if (folderDepth && left.seriesIndex >= 0 && left.seriesIndex <= 2 && right.seriesIndex >= 0 && right.seriesIndex <= 2) {
			order = compareInts(volumeOrder[left.seriesIndex], volumeOrder[right.seriesIndex]);
			if (order != 0) {
				return order;
			}
		}
		return compareNullable(left.feed.getFileName(), right.feed.getFileName());
	}

	private static int comparePatternedVolume(Pattern pattern, boolean folderDepth, int[] volumeOrder, BookEntry left, BookEntry right) {
		if (left.isFavorite()) {
			if (right.isFavorite()) {
				return compareWithPattern(left.feed.getFileName(), right.feed.getFileName(), pattern);
			}
			return -1;
		} else if (right.isFavorite()) {
			return 1;
		}

		int order = Boolean.compare(right.isDirectory(), left.isDirectory());
		if (order != 0) {
			return order;
		}
		order = Boolean.compare(right.hasVolume(), left.hasVolume());
		if (order != 0) {
			return order;
		}
		if (folderDepth && left.seriesIndex >= 0 && left.seriesIndex <= 2 && right.seriesIndex >= 0 && right.seriesIndex <= 2) {
			order = compareInts(volumeOrder[left.seriesIndex], volumeOrder[right.seriesIndex]);
			if (order != 0) {
				return order;
			}
		}

		// With equal titles, comics of the same series order by volume, issue, minor issue and
		// then seriesId; otherwise seriesId comes first. Subtitle breaks the remaining ties.
		order = compareWithPattern(left.title, right.title, pattern);
		if (order == 0) {
			if (left.isSameSeries(right)) {
				order = compareInts(left.volume, right.volume);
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
				order = compareInts(left.volume, right.volume);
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
}
