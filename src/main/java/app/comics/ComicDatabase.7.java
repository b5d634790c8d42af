package app.comics;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import app.content.CDisplayApp;
import com.galdenor.cdisplay.imaging.MediaUtils;
import com.galdenor.cdisplay.settings.AppSettings;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import metadata.ComicMetadata;

public class ComicDatabase extends SQLiteOpenHelper {
	// Flags raised by onUpgrade and handled once the database is open
	private boolean rescanNeeded = false;
	private boolean readingSettingsAdded = false;
	private boolean metadataUpdateNeeded = false;
	private boolean folderPathAdded = false;
	private boolean locationUrisUpdated = false;
	private boolean pendingUpgrade20 = false;

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE comics ( id INTEGER PRIMARY KEY AUTOINCREMENT, last_page INTEGER, page_count INTEGER, path TEXT, serie TEXT, title TEXT, folder TEXT, local TEXT, date INTEGER, num_start INTEGER, num_end INTEGER, num_version INTEGER, volume INTEGER, count INTEGER, year INTEGER, category INTEGER,  length INTEGER,  status INTEGER,  favorite INTEGER,  loc_type INTEGER, direction INTEGER, crop INTEGER, color INTEGER, order_path TEXT, folder_path TEXT, search_name TEXT, bookmarks TEXT, last_modified INTEGER)");
		// The unique index on path means the lookup by path in getComicIds finds at most one row.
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

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Each pass applies the step from schema `version` to `version + 1`, so steps run in
		// ascending order and the flags add up across them.
		for (int version = oldVersion; version < newVersion; version++) {
			if (version == 1 || version == 2) {
				// Very old schemas are dropped and rebuilt from scratch
				database.execSQL("DROP TABLE COMICS;");
				database.execSQL("DROP TABLE LOCATIONS;");
				onCreate(database);
				AppSettings.reset(CDisplayApp.getInstance());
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
						AppSettings.migrateDefaults();
						break;
					}
					case 16: {
						AppSettings.migrateFrom(CDisplayApp.getInstance());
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
						// Existing locations start with full_uri equal to uri.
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
						// This repeats the favorites definition in onCreate, so upgraded and fresh
						// databases end up with the same table.
						database.execSQL("CREATE TABLE favorites(type INTEGER, name TEXT, PRIMARY KEY(type, name))");
						break;
					}
					case 22: {
						CDisplayApp app = CDisplayApp.getInstance();
						if (AppSettings.needsMigration(app)) {
							AppSettings.setMigrationDone(app, true);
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

	public void removeComic(Uri uri) {
		long id = findComicId(uri);
		// An id of 0 means no row matched, so nothing is removed.
		if (id > 0L) {
			removeComic(id);
		}
	}

	public long getComicId(ComicFile file) {
		List<ComicFile> files = new ArrayList<>();
		files.add(file);
		List ids = getComicIds(files);
		// Returns 0 unless exactly one id comes back for the single file.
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
		List<Long> ids = new ArrayList<>();
		// The column indexes read from both cursors below follow this array's order.
		String[] columns = {"id", "date", "length", "status", "last_page", "last_modified", "page_count"};
		SQLiteCursor pathCursor = null;
		SQLiteCursor infoCursor = null;
		BatchInserter inserter = null;
		String infoSelection = null;

		try {
			for (Object item : collection) {
				String[] pathArguments = new String[1];
				ComicFile file = (ComicFile) item;
				String path = UriFormatter.format(file.getUri(), false, true, false);
				pathArguments[0] = path;

				long id;
				boolean changed;
				int status;
				long lastModified;
				int lastPage;
				int pageCount;

				// The read lock is released before any write lock is taken, so this method never
				// holds both at once.
				lockRead();
				try {
					// The "path = ?" selection never changes, so one cursor is reused and only its
					// argument is swapped per file.
					if (pathCursor == null) {
						pathCursor = (SQLiteCursor) getReadableDatabase()
								.query("comics", columns, "path = ?", pathArguments, null, null, null);
					} else {
						pathCursor.setSelectionArguments(pathArguments);
						pathCursor.requery();
					}

					if (pathCursor != null && pathCursor.moveToFirst()) {
						id = pathCursor.getLong(0);
						// A row whose date was never set, or whose stored length differs from the
						// file, has its date and length refreshed.
						changed = pathCursor.isNull(1) || file.getLength() != pathCursor.getLong(2);
						status = !pathCursor.isNull(3) ? pathCursor.getInt(3) : 0;
						lastPage = !pathCursor.isNull(4) ? pathCursor.getInt(4) : -1;
						// last_modified is stored in seconds and turned into milliseconds here,
						// e.g. 1700000000 becomes 1700000000000.
						lastModified = !pathCursor.isNull(5) ? pathCursor.getInt(5) * 1000L : 0L;
						pageCount = !pathCursor.isNull(6) ? pathCursor.getInt(6) : -1;
					} else {
						// With no row, id stays 0, and the -1 values mark last page and page count
						// as unknown.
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
						Object[] arguments = {file.getDate(), file.getLength(), id};
						getWritableDatabase()
								.execSQL("update comics set date = ?, length = ? where id = ?", arguments);
					} finally {
						unlockWrite();
					}
				}

				// Only a comic matched by path skips the metadata search.
				if (id > 0L) {
					updateComicEntry(file, null, id, status, lastModified, lastPage, pageCount);
					ids.add(Long.valueOf(id));
					continue;
				}

				// Not known by path: look for an entry without path that has the same metadata
				ComicMetadata info = ComicMetadata.obtain();
				try {
					info.parse(file.getUri());
					List<String> conditions = new ArrayList<>();
					List<String> arguments = new ArrayList<>();
					// Only rows that have no path yet can be claimed by metadata, so a comic
					// already tied to another file is never taken over.
					conditions.add("path is null");

					if (info.series != null && !info.series.isEmpty()) {
						conditions.add("serie = ?");
						arguments.add(info.series);
					} else {
						conditions.add("serie is null");
					}

					if (info.title != null && !info.title.isEmpty()) {
						conditions.add("title = ?");
						arguments.add(info.title);
					} else {
						conditions.add("title is null");
					}

					// Without a parsed number, only num_start is compared, against the -1 stored
					// for "no number".
					if (info.numStart < 0) {
						conditions.add("num_start = -1");
					} else {
						conditions.add("num_start = ?");
						conditions.add("num_end = ?");
						conditions.add("num_version = ?");
						arguments.add(Integer.toString(info.numStart));
						arguments.add(Integer.toString(info.numEnd));
						arguments.add(Integer.toString(info.numVersion));
					}

					conditions.add("volume = ?");
					int volume = info.volume;
					// A missing volume, 0 or less, is matched as -1, e.g. volume 0 adds the
					// argument "-1".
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
							// Only columns that are not NULL replace the defaults set by the path
							// lookup.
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

					// No path row and no metadata row means a new comic.
					if (id <= 0L) {
						// New comic: the inserter adds the new id to the list
						if (inserter == null) {
							inserter = new BatchInserter(this, ids);
						}
						inserter.startRow();
						// Columns are filled by position, so these indexes must match the column
						// order the inserter was built with.
						inserter.setValue(0, path);
						inserter.setValue(1, info.series);
						inserter.setValue(2, info.title);
						inserter.setInteger(3, info.numStart);
						inserter.setInteger(4, info.numEnd);
						inserter.setInteger(5, info.numVersion);
						inserter.setInteger(6, info.volume);
						inserter.setInteger(7, info.count);
						inserter.setInteger(8, info.year);
						inserter.setInteger(9, computeCategory(file.getType(), file.isDirectory()));
						// The 0, null, null, 0 values give a new comic its starting state.
						inserter.setInteger(10, 0);
						inserter.setValue(11, null);
						inserter.setValue(12, null);
						inserter.setInteger(13, 0);
						inserter.setInteger(14, file.getLocationType());
						inserter.setLong(15, file.getLength());
						inserter.setLong(16, file.getDate());
						inserter.setValue(17, MediaUtils.getOrderPath(file.getUri()));
						inserter.setValue(18, MediaUtils.getFolderPath(file.getUri()));
						inserter.setValue(19, MediaUtils.getSearchName(file.getUri()));
						inserter.setValue(20, info.folder);
						inserter.finish();
					} else {
						// Known comic that has no path yet: attach it to this file
						String[] updateArguments = new String[7];
						updateArguments[0] = path;
						updateArguments[1] = MediaUtils.getOrderPath(file.getUri());
						updateArguments[2] = MediaUtils.getFolderPath(file.getUri());
						updateArguments[3] = MediaUtils.getSearchName(file.getUri());
						updateArguments[4] = Integer.toString(file.getLocationType());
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
						updateComicEntry(file, null, id, status, lastModified, lastPage, pageCount);
						ids.add(Long.valueOf(id));
					}
				} finally {
					// The obtained metadata is released even when parsing or a query throws.
					info.release();
				}
			}
		} finally {
			// Cursors and the inserter are closed even if a file fails partway through the batch.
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
}
