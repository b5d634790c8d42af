package app.comics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import app.content.CDisplayApp;
import app.media.FileNameParser;
import com.galdenor.cdisplay.imaging.MediaUtils;
import com.galdenor.cdisplay.settings.AppSettings;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

public class ComicDatabase extends SQLiteOpenHelper {
	
	private static final int LOCATION_FLAG_DISABLED = 4;
	
	private static final int LOCATION_FLAG_READONLY = 2;
	
	// pool of reusable entries for the location list
	private final Queue queue = new LinkedBlockingQueue<>();
	
	/**
	 * Backs the "reading" address and ignores every listing flag, as do the three feeds below.
	 */
	public class AllComicsQuery extends BaseFeed {
		
		AllComicsQuery(Uri uri) {
			super(uri);
		}

		@Override
		public List list(Context activity, boolean fully, boolean hidden, boolean toCache, boolean notify, Object factory) {
			return ComicDatabase.this.loadNextComics();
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
	
	public static interface LibraryItem {
		
		public boolean isFolder();
		public Uri getLocalUri();
		public long getId();
		public Uri getCoverUri();
		public boolean isFavorite();
	}
	
	/**
	 * Finds comics whose path matches the normalized address with its query removed. With
	 * directOnly, only comics directly in that folder are deleted. For example, with prefix "/a/",
	 * "/a/b.cbz" is kept and "/a/x/c.cbz" is skipped. Deletion runs after the read lock and cursor
	 * are released.
	 */
	public void deleteComicsUnder(Uri uri, boolean directOnly) {
		String[] args = new String[1];
		Uri.Builder builder = uri.buildUpon();
		Cursor cursor = null;
		String prefix = UriUtils.normalizeUri(builder.query(null).build(), true, true, false);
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
		deleteComics(list);
	}
	
	/**
	 * Returns a Location built from the arguments rather than re-read from the table, so it is
	 * returned even when no row has this id. "uri" stores only the normalized root of the address
	 * and "full_uri" stores the whole normalized address.
	 */
	public Location updateLocation(long id, String name, int flags, String user, String password, Uri uri) {
		Location location = new Location();
		location.id = id;
		location.name = name;
		location.flags = flags;
		String rootUri = UriUtils.normalizeUri(UriUtils.getRootUri(uri), true, true, false);
		String fullUri = UriUtils.normalizeUri(uri, true, true, false);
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
	 * Builds the address from its parts and then saves it as updateLocation does.
	 */
	public Location updateLocationFromParts(long id, String name, int flags, String scheme, String user, String password, String host, int port, String path, String query) {
		return updateLocation(id, name, flags, user, password, buildUri(scheme, host, port, path, query).build());
	}
	
	/**
	 * Each location's "ordering" becomes its index in the list, so the first location gets 0. All
	 * updates run in a single transaction under the write lock.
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
	 * Expects entries and locations to line up afterwards: each location that stays in the list
	 * gets exactly one entry appended, in the same order.
	 */
	public void loadLocationEntries(List entries, List locations) {
		loadLocations(true, locations);
		UriUtils.FeedHolder holder = new UriUtils.FeedHolder();
		int i = 0;
		while (i < locations.size()) {
			Location location = (Location)locations.get(i);
			// Reuses a pooled entry when there is one. poll returns null on an empty queue, so a
			// new entry is made then.
			BookEntry entry = (BookEntry)queue.poll();
			if (entry == null) {
				entry = new BookEntry();
			}
			holder.feed = null;
			holder.session = null;
			if (UriUtils.resolveFeed(this, location.credentialUri(), holder, null, true)) {
				entry.feed = holder.feed;
				// dbId 0 makes isFavorite true for this entry, and release only deletes its feed.
				entry.dbId = 0L;
				entry.title = location.name;
				entries.add(entry);
				i++;
				continue;
			}
			// locations that cannot be resolved are dropped from the list
			locations.remove(i);
		}
		if (AppSettings.isAutoRefresh(CDisplayApp.getInstance())) {
			refreshCounts(entries, true);
		}
	}
	
	/**
	 * Returns null for an unknown "app" host or an address with no feed. Returns an empty list
	 * when the feed lists nothing. A session opened while resolving the feed is closed before
	 * returning.
	 */
	public List listEntries(Uri uri, boolean sort, int sortMode, boolean plainSort, boolean flat, boolean updateExisting, boolean refresh, boolean removeMissing, boolean naturalSort,
			boolean addSeparator, Object session) throws IOException {
		CDisplayApp app = CDisplayApp.getInstance();
		boolean showHidden = AppSettings.isShowHidden(app);
		boolean showExtensions = AppSettings.isShowExtensions(app);
		boolean showAll = AppSettings.isShowAllFiles(app);
		List entries = new ArrayList<>();
		String scheme = uri.getScheme();
		UriUtils.FeedHolder holder = new UriUtils.FeedHolder();
		boolean isRoot = false;
		if ("app".equals(scheme)) {
			String host = uri.getHost();
			switch (host) {
				case "favorites":
					holder.feed = new FavoritesFeed(uri);
					break;
				case "folder":
				case "series":
					holder.feed = new FolderFeed(uri);
					// the bare folder or series address lists the groups themselves
					isRoot = uri.getLastPathSegment() == null;
					break;
				case "unread":
					holder.feed = new FolderQuery(uri);
					break;
				case "read":
					holder.feed = new ComicListing(uri);
					break;
				case "query":
					holder.feed = new QueryFeed(uri);
					break;
				case "reading":
					holder.feed = new AllComicsQuery(uri);
					break;
				case "download":
					holder.feed = new DownloadFeed(uri);
					break;
				default:
					return null;
			}
		} else if (!UriUtils.resolveFeed(this, uri, holder, session, false)) {
			return null;
		}
		FtpFileBase feed = holder.feed;
		if (feed != null) {
			List items = feed.list(app, showHidden, showAll, flat, refresh, holder.session);
			if (items != null) {
				syncComics(items, entries, showHidden, showExtensions, showAll, updateExisting, removeMissing);
				// Groups are put first only for the bare folder or series listing.
				boolean groupsFirst = isRoot && AppSettings.isFoldersFirst(app);
				int[] order = {1, 0, 1};
				if (sort) {
					// The separator is added before sorting so that the comparator decides where
					// it lands.
					if (addSeparator && !flat && entries.size() > 1) {
						BookEntry separator = new BookEntry();
						separator.feed = EmptyFileSource.INSTANCE;
						entries.add(separator);
					}
					Pattern pattern;
					if (naturalSort) {
						pattern = FileNameParser.getSortPattern();
					} else {
						pattern = null;
					}
					// Sort modes 0 to 7 choose the comparator. Any other value sorts by path. The
					// pattern is used only by the natural-title comparators.
					switch (sortMode) {
						case 0:
							if (plainSort) {
								Collections.sort(entries, new TitleComparator(groupsFirst, order));
								break;
							}
							Collections.sort(entries, new NaturalTitleComparator(pattern, groupsFirst, order));
							break;
						case 1:
							if (plainSort) {
								Collections.sort(entries, new TitleDescComparator(groupsFirst, order));
								break;
							}
							Collections.sort(entries, new NaturalTitleDescComparator(pattern, groupsFirst, order));
							break;
						case 2:
							Collections.sort(entries, new AddedComparator(groupsFirst, order));
							break;
						case 3:
							Collections.sort(entries, new AddedDescComparator(groupsFirst, order));
							break;
						case 4:
							Collections.sort(entries, new SizeComparator(groupsFirst, order));
							break;
						case 5:
							Collections.sort(entries, new SizeDescComparator(groupsFirst, order));
							break;
						case 6:
							Collections.sort(entries, new ReadComparator(groupsFirst, order));
							break;
						case 7:
							Collections.sort(entries, new ReadDescComparator(groupsFirst, order));
							break;
						default:
							Collections.sort(entries, new PathComparator(groupsFirst, order));
							break;
					}
				}
			}
		}
		Object openSession = holder.session;
		if (openSession != null) {
			UriUtils.closeSession(openSession);
		}
		// a separator sorted to the top has nothing above it to separate
		if (entries.size() > 0 && ((BookEntry)entries.get(0)).feed instanceof EmptyFileSource) {
			entries.remove(0);
		}
		return entries;
	}
	
	public Location findLocation(Uri uri) {
		String[] args = {UriUtils.normalizeUri(uri, false, true, false)};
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
	 * Walks folders depth-first from the folder on top of the stack. Files are collected into
	 * entries keyed by normalized URI, so a duplicate key keeps the last file seen. Returns false
	 * as soon as any listing returns null or throws. Files gathered before that stay in the map.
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
						String uri = UriUtils.normalizeUri(touri, false, true, false);
						entries.put(uri, object);
					} else {
						// skip folders already on the stack to avoid cycles
						int j = 0;
						// Compares against every stack element except the top, which is the folder
						// being listed.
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
							// Popping in finally keeps the stack the same depth as on entry, even
							// when the recursion fails or throws.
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
	 * Type erasure makes this cast unchecked, so any Throwable, checked or not, propagates
	 * unchanged without being declared.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
	
	public static class Location {
		
		public String name;
		
		public long id;
		
		public Uri uri;
		
		public String user;
		
		public Uri fullUri;
		
		public String password;
		
		public int flags;
		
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
			// getPort returns -1 when the uri has no port, so the port is then left out.
			if (port > 0) {
				result.append(':');
				result.append(port);
			}
			Uri.Builder builder = uri.buildUpon();
			builder.encodedAuthority(result.toString());
			return builder.build();
		}
		
		public static Uri buildCredentialUri(String scheme, String user, String password, String host, int port, String path, String query) {
			Uri.Builder builder = ComicDatabase.buildUri(scheme, host, port, path, query);
			Uri uri = builder.build();
			return withCredentials(user, password, uri);
		}
		
		/**
		 * Flag bit 2 marks a read-only location, and bit 4 (see isEnabled) marks a disabled one.
		 */
		public boolean canWrite() {
			return (flags & LOCATION_FLAG_READONLY) == 0;
		}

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

		@Override
		public int hashCode() {
			return Objects.hash(id, name, flags, user, password, uri, fullUri);
		}

		public boolean isEnabled() {
			return (flags & LOCATION_FLAG_DISABLED) == 0;
		}

		public Uri credentialUri() {
			return withCredentials(user, password, fullUri);
		}
	}
	
	public class BookEntry implements LibraryItem {
		
		public FtpFileBase feed;
		
		public long dbId;
		
		public int pageCount;
		
		public int readPages;
		
		public String title;
	
		public String subtitle;

		public int issueStart;
		
		public int issueEnd;
		
		public int issueMinor;
		
		public int volumeNumber;
		
		public int volumeCount;

		public int seriesId;
		
		public int seriesIndex;

		public int flagsA;

		public int flagsB;
		
		public int flagsC;
		
		public int flagsD;
		
		public int rating;
		
		public Uri coverUri;
		
		public long modified;
		
		public long added;
		
		public boolean skipEquals;
		
		public boolean folder;
		
		public boolean checked;

		/**
		 * -1 means unset. describe prints volume and issue numbers only when they are 0 or more.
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
		 * skipEquals is one-shot: the next comparison involving a flagged entry returns false,
		 * even against itself, and clears the flag. The feed, added and checked fields are not
		 * compared.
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
		 * Two entries whose seriesId are both -1 count as the same series. Otherwise entries whose
		 * feed URIs share a parent directory also match.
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

		@Override
		public Uri getCoverUri() {
			return feed.getUri();
		}
		
		public int findIndex() {
			return feed.getIconResource(isFavorite());
		}
		
		/**
		 * Location entries (dbId 0) and group entries only delete their feed. keepCover drops only
		 * the cached cover and leaves the comic's record in place. Otherwise both the feed and the
		 * database record are deleted.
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
		
		public boolean isFolderFeed() {
			return feed instanceof FolderFeed;
		}

		@Override
		public boolean isFavorite() {
			return dbId == 0 && !isFolderFeed();
		}
		
		/**
		 * For example, title "X", volume 2, issue 5.1 to 7 and volumeCount 10 give "X vol.2 #5.1-7
		 * (of 10)". With no title, the feed's file name is used.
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

		@Override
		public boolean delete() {
			Uri uri = getUri();
			String last = uri.getLastPathSegment();
			if (last == null || last.isEmpty()) {
				return false;
			}
			return ComicDatabase.this.checkAccess(getUri());
		}

		@Override
		public long getSize() {
			return updatedAt;
		}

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
				return ComicDatabase.this.loadGroupedCounts(new ArrayList<>(), field, scheme, null, sort, false);
			}
			return ComicDatabase.this.findComicsByField(field, name);
		}

		@Override
		public String getFileName() {
			return getUri().getLastPathSegment();
		}

		@Override
		public int getIconResource(boolean z) {
			// Any host other than folder or series gets 0.
			String scheme = getUri().getHost();
			switch (scheme) {
				case "folder":
					return 2131230932;
				case "series":
					return 2131230990;
			}
			return 0;
		}

		@Override
		public long getLastModified() {
			return lastModified;
		}
	}
	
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
	
}
