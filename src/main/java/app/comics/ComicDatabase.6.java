package app.comics;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.SparseBooleanArray;
import com.galdenor.cdisplay.imaging.MediaUtils;
import com.galdenor.cdisplay.settings.AppSettings;
import app.content.CDisplayApp;
import helpers.ComicMetadata;
import helpers.LocationType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.LinkedBlockingQueue;

public class ComicDatabase extends SQLiteOpenHelper
{
	public static class ComicItem implements ComicRef
	{
		@Override
		public boolean isFolder()
		{
			return flag;
		}

		@Override
		public Uri getLocalUri()
		{
			return localUri;
		}

		@Override
		public long getId()
		{
			return comicId;
		}

		@Override
		public Uri getCoverUri()
		{
			return pathUri;
		}

		@Override
		public boolean isFavorite()
		{
			// Items built here never report a favorite.
			return false;
		}

		public long comicId;
		public boolean flag;
		public Uri pathUri;
		public Uri localUri;

		ComicItem(long comicId, boolean flag, Uri uri, Uri localUri)
		{
			super();
			this.comicId = comicId;
			this.flag = flag;
			this.pathUri = uri;
			this.localUri = localUri;
		}
	}
	/**
	 * Pool of BookEntry objects that listChildren reuses before allocating new ones.
	 */
	private final Queue queue = new LinkedBlockingQueue();
	public class ComicListing extends BaseFeed
	{
		ComicListing(Uri mediaPath)
		{
			super(mediaPath);
		}

		@Override
		public List list(final Context context, final boolean sortOrder, final boolean javascript, final boolean category, final boolean math, final Object session)
		{
			return loadCompletedComics();
		}
	}
	public interface ComicRef
	{
		boolean isFolder();

		Uri getLocalUri();

		long getId();

		Uri getCoverUri();

		boolean isFavorite();
	}
	public class ReadingState
	{
		public int lastPage = 0;
		public int direction = 0;
		public int crop = 0;
		public int color = 0;
		public SparseBooleanArray bookmarks = null;
	}
	public void setSortOrder(int value)
	{
		// Inputs 1 and 0 swap to 0 and 1, 2 maps to 3, and any other value changes nothing.
		switch (value)
		{
		case 1:
			applySortOrder(0);
			break;
		case 0:
			applySortOrder(1);
			break;
		case 2:
			applySortOrder(3);
			break;
		}
	}

	public void setFavorite(final String path, final boolean isFavorite)
	{
		final Object[] args = new Object[]
		{ path };
		this.lockWriteSection();
		try
		{
			if (isFavorite)
			{
				// OR IGNORE turns a constraint conflict into a no-op instead of an error.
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
				// Negative stored pages are reported as page 0.
				if (result.lastPage < 0)
				{
					result.lastPage = 0;
				}
				result.direction = cursor.getInt(1);
				result.crop = cursor.getInt(2);
				result.color = cursor.getInt(3);
				String temp = cursor.getString(4);
				// A null column leaves bookmarks null rather than an empty array.
				if (temp != null)
				{
					result.bookmarks = new SparseBooleanArray();
					for (final String item : temp.split(","))
					{
						// Each comma-separated item must parse as a decimal int, or parseInt
						// throws after the cursor is closed and the lock released. An empty column
						// yields one empty item.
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

	public void setPageCount(final long comicId, final int count)
	{
		// A count of zero or below leaves the stored value untouched.
		if (count > 0)
		{
			final Object[] args =
			{ count, comicId };
			this.lockWriteSection();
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

	public ComicRef findFirstItem(Uri mediaPath)
	{
		ComicItem result;
		try
		{
			// The stored listing for the folder is tried first. Only when it yields nothing are
			// the entries scanned, and those whose isFavorite is true are skipped.
			result = queryComic(mediaPath, true);
			if (result != null)
			{
				return result;
			}
			CDisplayApp app = CDisplayApp.getInstance();
			final List entries = queryEntries(mediaPath, true, 0, false, false, false, false, AppSettings.isRightToLeft(app), AppSettings.isSortUsingArticle(app), false, null);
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
		this.lockWriteSection();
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
				{ PathUtil.normalizeUri(mediaPath, true, false, false) };
				// The st column ranks rows for picking a start point. Status 1 and status 2 with
				// last_page above zero rank 0, status 0 ranks 1, status 2 with no page ranks 2,
				// and other statuses keep their own value. Only the first row is used, so the
				// lowest rank wins.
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
			final boolean rightToLeft = AppSettings.isRightToLeft(CDisplayApp.getInstance());
			cursor = getReadableDatabase().rawQuery(sql, args);
			final List locations = getLocations(false);
			if (cursor != null && cursor.moveToFirst())
			{
				final int temp = cursor.getInt(3);
				// A stored direction above zero decides by itself: 2 or 4 give true, other
				// positive values give false. Zero or below falls back to the app's right-to-left
				// setting.
				return new ComicItem(cursor.getInt(0), temp > 0 ? temp == 2 || temp == 4 : rightToLeft, remapUri(Uri.parse(cursor.getString(1)), locations), LocationType.parseUri(cursor.getString(2)));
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

	public void setDirectionByFolder(final String folder, final int direction)
	{
		final Object[] args = new Object[]
		{ direction, folder };
		this.lockWriteSection();
		try
		{
			// Unlike the serie variant, this location subquery has no flag bit 2 test, so comics
			// under any location match.
			this.getWritableDatabase().execSQL("update comics set direction = ? where folder = ? and (select count(l.id) from locations l where path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0", args);
		}
		finally
		{
			this.unlockWrite();
		}
	}

	public Uri remapUri(final Uri mediaPath, List locations)
	{
		// Only remote uris are remapped. The first location with a non-empty mount point and the
		// same scheme and authority, whose path is a prefix, wins.
		if (PathUtil.isRemote(mediaPath))
		{
			for (int index = 0; index < locations.size(); index++)
			{
				final Location location = (Location) locations.get(index);
				if (location.mountPoint != null && !location.mountPoint.isEmpty() && mediaPath.getScheme().equals(location.uri.getScheme()) && mediaPath.getAuthority().equals(location.uri.getAuthority()) && mediaPath.getPath().startsWith(location.uri.getPath()))
				{
					return location.toMountedUri(mediaPath);
				}
			}
		}
		return mediaPath;
	}

	public List listChildren(final Uri mediaPath, final boolean sortOrder, final int order, final boolean includeHidden)
	{
		final CDisplayApp app = CDisplayApp.getInstance();
		final List<UriPermission> grantedPermissions = app.getContentResolver().getPersistedUriPermissions();
		final List result = new ArrayList();
		// A set, so several grants under the same child give one entry.
		final HashSet names = new HashSet();
		final List<String> segments = mediaPath.getPathSegments();
		// Builds the names of the immediate children of mediaPath from persisted document-tree
		// grants. For segments [a] and a tree [a,b,c], the name added is "b". Trees at the same
		// depth or shallower are skipped.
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
				// The scan stops at the first granted tree that does not lie below this folder.
				if (start != segments.size())
				{
					break;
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
			// Entries come from the pool when one is there. A pooled entry keeps its other fields,
			// and only feed and dbId are set here.
			BookEntry entry = (BookEntry) this.queue.poll();
			if (entry == null)
			{
				entry = new BookEntry();
			}
			// The empty last segment gives the child uri a trailing slash.
			entry.feed = new SafFile(mediaPath.buildUpon().appendPath((String) string).appendPath("").build());
			entry.dbId = 0;
			result.add(entry);
		}
		refreshCounts(result, false);
		// Sorting by file name happens only with more than one entry and an order other than 8.
		// Orders 0, 2 and 4 sort ascending, 1, 3 and 5 descending, and any other order keeps the
		// set's iteration order.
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

	public int pruneFolders(Context context, final Uri uri)
	{
		try
		{
			// Returns how many children remain. A child folder is deleted only when its own
			// pruning returns 0.
			final List children = LocationType.listFiles2(context, uri);
			int count = children.size();
			for (final Object child : children)
			{
				if (LocationType.checkIsDirectory(context, (Uri) child) == 1)
				{
					if (pruneFolders(context, (Uri) child) == 0)
					{
						LocationType.deleteFile(context, (Uri) child);
						count--;
					}
				}
			}
			return count;
		}
		catch (Throwable ex)
		{
			return 0;
		}
	}

	public Location insertItem(final String path, final int hidden, final String name, final String serie, final String volume, final String number, final int numVersion, final String folder, final String location)
	{
		this.lockWriteSection();
		try
		{
			return addLocation(this.getWritableDatabase(), path, hidden, serie, volume, buildUri(name, number, numVersion, folder, location).build());
		}
		finally
		{
			this.unlockWrite();
		}
	}

	public void setDirectionByFolderPath(final Uri path, final int direction)
	{
		final Object[] args = new Object[]
		{ direction, PathUtil.normalizeUri(path, true, false, false) };
		this.lockWriteSection();
		try
		{
			// The glob prefix also matches every subfolder below the given path.
			this.getWritableDatabase().execSQL("update comics set direction = ? where folder_path glob(? || '*')", args);
		}
		finally
		{
			this.unlockWrite();
		}
	}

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

	public void setDirectionBySerie(final String serie, final int direction)
	{
		final Object[] args = new Object[]
		{ direction, serie };
		this.lockWriteSection();
		try
		{
			this.getWritableDatabase().execSQL("update comics set direction = ? where serie = ?  and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0", args);
		}
		finally
		{
			this.unlockWrite();
		}
	}

	public ComicItem lookupComic(final Context context, final Uri mediaPath, final boolean forward)
	{
		// Supported schemes walk the listed entries, and others use the file-based lookups.
		return (PathUtil.isSupportedScheme(mediaPath) ? nextComic(context, mediaPath, forward) : this.lookupFromFiles(context, mediaPath, forward));
	}

	public void resetStatus(final long comicId, final int status)
	{
		final Object[] args = new Object[]
		{ status, comicId };
		this.lockWriteSection();
		try
		{
			// Reset clears last_page, and last_modified is stored as Unix seconds.
			this.getWritableDatabase().execSQL("update comics set status = ?, last_page = null, last_modified = strftime('%s','now', 'utc') where id = ?", args);
		}
		finally
		{
			this.unlockWrite();
		}
	}

	public ComicItem resolveComic(final Context context, final Uri path, boolean forward)
	{
		ComicItem result = null;
		// Neighbor search order: same series in the parent folder, then by year only when the year
		// is known, then by serie.
		if (AppSettings.isOriginalNextBook(context))
		{
			result = findAdjacentComic(path, forward);
		}
		else
		{
			final ComicMetadata metadata = ComicMetadata.obtain();
			try
			{
				metadata.parse(path);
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

	public void setStatusByFolder(final String folder, final int status)
	{
		final Object[] args = new Object[]
		{ status, folder };
		this.lockWriteSection();
		try
		{
			if (status == 2)
			{
				// Only status 2 adds the location subquery, and here it has no flag test. Other
				// statuses update every comic in the folder.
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

	public int countStartedComics()
	{
		Cursor cursor = null;
		this.lockRead();
		try
		{
			// Counts as started only rows with a path, a positive status and a recorded page.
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
			ComicMetadata metadata = ComicMetadata.obtain();
			try
			{
				metadata.parse(mediaPath);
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
		{ status, PathUtil.normalizeUri(path, true, false, false) };
		this.lockWriteSection();
		try
		{
			this.getWritableDatabase().execSQL("update comics set status = ?, last_page = null, last_modified = strftime('%s','now', 'utc') where folder_path glob(? || '*')", args);
		}
		finally
		{
			this.unlockWrite();
		}
	}

	public ComicItem nextComic(final Context context, final Uri path, boolean forward)
	{
		boolean originalNext = AppSettings.isOriginalNextBook(context);
		final List entries;
		try
		{
			// Order 0 lists forward and 1 backward, so the entry after the match is the neighbor
			// in either direction.
			entries = this.queryEntries(LocationType.getParentUri(path), true, (forward ? 0 : 1), originalNext, false, false, false, AppSettings.isRightToLeft(context), AppSettings.isSortUsingArticle(context), false, null);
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
				// A match in the last position yields null.
				if (index < entries.size() - 1)
				{
					final BookEntry entry = (BookEntry) entries.get(index + 1);
					return new ComicItem(entry.dbId, false, entry.getCoverUri(), entry.coverUri);
				}
			}
		}
		return null;
	}

	public void markPageRead(final long comicId, final int page)
	{
		final Object[] args = new Object[]
		{ page, 1, comicId };
		this.lockWriteSection();
		try
		{
			// max(1, status) raises 0 to 1 but never lowers a higher status, so a status 2 stays
			// 2.
			this.getWritableDatabase().execSQL("update comics set last_page = ?, status = max(?, status), last_modified = strftime('%s','now', 'utc') where id = ?", args);
		}
		finally
		{
			this.unlockWrite();
		}
	}

	public long getLength(final Uri path)
	{
		final String args[] = new String[]
		{ PathUtil.normalizeUri(path, false, true, false) };
		Cursor cursor = null;
		this.lockRead();
		try
		{
			cursor = this.getReadableDatabase().rawQuery("select length from comics where path = ?", args);
			// -1 signals that no row has this path.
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

	public void setStatusBySerie(final String serie, final int status)
	{
		final Object[] args = new Object[]
		{ status, serie };
		this.lockWriteSection();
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

	public boolean indexFolder(Context context, final Uri mediaPath)
	{
		final Uri prefix = PathUtil.unwrapUri(mediaPath);
		final String folder = PathUtil.normalizeUri(mediaPath.buildUpon().query(null).build(), true, true, false);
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
		final PathUtil.OpenState state = new PathUtil.OpenState();
		if (!PathUtil.initSource(this, prefix, state, null, false))
		{
			return false;
		}
		final Stack sources = new Stack();
		sources.push(state.source);
		// Feeds are collected from the source before the table is touched. On failure nothing is
		// deleted or saved, and a session error is reported in both branches.
		if (collectFeeds(context, sources, entries, loose, recurse, state.session, temp))
		{
			if (state.session != null)
			{
				PathUtil.reportError(state.session);
			}
		}
		else
		{
			if (state.session != null)
			{
				PathUtil.reportError(state.session);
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
						// A row whose path was not collected on this scan is queued for deletion.
						// Deletion runs before the collected feeds are saved.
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
		deleteComics(itemsToDelete);
		saveComics(temp.values());
		return true;
	}

	public void clearPath(final long comicId)
	{
		// Cached files are removed while the row still has its path. Afterwards the comic no
		// longer matches any path, folder_path or order_path query.
		deleteCachedFiles(comicId);
		final Object[] args =
		{ comicId };
		this.lockWriteSection();
		try
		{
			this.getWritableDatabase().execSQL("update comics set path = null, order_path = null, folder_path = null where id = ?", args);
		}
		finally
		{
			this.unlockWrite();
		}
	}
}
