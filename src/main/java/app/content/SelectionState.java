/*
 * Holds the selected book entries, keyed by each entry's feed URI in insertion order. It answers
 * questions about the whole selection or pushes one change to every member. addEntry creates the
 * map lazily, and release and clearEntries set it back to null, so every query treats a null map
 * as an empty selection. The bulk setters for favorites, pinned state and status write through the
 * shared ComicDatabase instance and pick the call by entry kind: folder feeds by their folder or
 * series host, favorite-flagged entries by feed URI, and plain entries by database id. Reloads and
 * cache lookups run per entry through UriUtils.runWithPermission with small Runnable tasks.
 */
package app.content;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import app.comics.ComicDatabase;
import app.comics.SafFile;
import app.comics.UriUtils;

import com.galdenor.cdisplay.imaging.MediaUtils;

import java.io.File;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class SelectionState {
    /**
     * Keyed by feed URI. Insertion order is what firstEntryName returns from and what
     * isSingleEntry walks. Null means nothing is selected.
     */
    public LinkedHashMap entries = null;

    /**
     * Entry point for StopEntryTask. It releases the entry with false, whereas the cache path in
     * reloadAll passes true.
     */
    public static void stopEntry(ComicDatabase.BookEntry entry) {
        setEntryIdle(entry);
    }

    private static void setEntryIdle(ComicDatabase.BookEntry entry) {
        entry.release(false);
    }

    /**
     * Static bridge that lets CacheLookupTask reach the private lookup.
     */
    public static void forwardUri(SelectionState selectionState, Uri uri, MediaTaskQueue callback) {
        selectionState.notifyEntryFor(uri, callback);
    }

    /**
     * Reads the map at call time, so a URI whose entry has since been removed, or a cleared map,
     * enqueues nothing.
     */
    private void notifyEntryFor(Uri uri, MediaTaskQueue callback) {
        LinkedHashMap map = this.entries;
        if (map != null) {
            ComicDatabase.BookEntry entry = (ComicDatabase.BookEntry) map.get(uri);
            if (entry != null) {
                callback.enqueue(entry);
            }
        }
    }

    /**
     * Status 0 moves readPages into flagsD and status 2 moves it into flagsC, each zeroing the
     * other two flags; any other status leaves the flags alone. pageCount becomes -1 in every
     * case. Example: readPages 7 with status 2 gives flagsC 7, flagsB 0, flagsD 0.
     */
    private void updateEntryState(int state, ComicDatabase.BookEntry entry) {
        if (state != 0) {
            if (state == 2) {
                entry.flagsC = entry.readPages;
                entry.flagsB = 0;
                entry.flagsD = 0;
            }
        } else {
            entry.flagsC = 0;
            entry.flagsB = 0;
            entry.flagsD = entry.readPages;
        }
        entry.pageCount = -1;
    }

    /**
     * True when every cover URI passes UriUtils.isMediaUri; an empty or null selection also yields
     * true.
     */
    public boolean allMediaUris() {
        LinkedHashMap map = this.entries;
        if (map != null) {
            Iterator it = map.values().iterator();
            while (it.hasNext()) {
                if (!UriUtils.isMediaUri(((ComicDatabase.BookEntry) it.next()).getCoverUri())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Title of the earliest-added entry, or null when nothing is selected.
     */
    public String firstEntryName() {
        LinkedHashMap map = this.entries;
        if (map != null) {
            Iterator it = map.values().iterator();
            if (it.hasNext()) {
                return ((ComicDatabase.BookEntry) it.next()).title;
            }
        }
        return null;
    }

    /**
     * Folder feeds are written by file name under the folder or series host; any other host writes
     * nothing to the database, but the flag is still recorded in checked. Other entries record the
     * flag in flagsA as 1 or 0.
     */
    public void applyFavorites(boolean favorite) {
        if (this.entries != null) {
            ComicDatabase db = ComicDatabase.getInstance(CDisplayApp.getInstance());
            Iterator it = this.entries.values().iterator();
            while (it.hasNext()) {
                ComicDatabase.BookEntry entry = (ComicDatabase.BookEntry) it.next();
                if (entry.isFolderFeed()) {
                    ComicDatabase.FolderFeed feed = (ComicDatabase.FolderFeed) entry.feed;
                    String host = feed.getUri().getHost();
                    if (!host.equals("folder")) {
                        if (host.equals("series")) {
                            db.setFavorite(feed.getFileName(), favorite);
                        }
                    } else {
                        db.setFavoriteName(feed.getFileName(), favorite);
                    }
                    entry.checked = favorite;
                    // Skips the flagsA write below, so folder feeds keep the flag only in checked.
                    continue;
                } else if (entry.isFavorite()) {
                    db.setFolderFavorite(entry.feed.getUri(), favorite);
                } else {
                    db.setFavorite(entry.dbId, favorite);
                    // Sets a non-negative pageCount to -1, the same value updateEntryState assigns
                    // on status changes.
                    if (entry.pageCount >= 0) {
                        entry.pageCount = -1;
                    }
                }
                entry.flagsA = favorite ? 1 : 0;
            }
        }
    }

    /**
     * False as soon as any entry lacks a database id, has a writable feed, or is a folder feed.
     * Otherwise true, including for an empty selection.
     */
    public boolean allFinished() {
        LinkedHashMap map = this.entries;
        if (map != null) {
            Iterator it = map.values().iterator();
            while (it.hasNext()) {
                ComicDatabase.BookEntry entry = (ComicDatabase.BookEntry) it.next();
                if (entry.dbId == 0 || entry.feed.isWritable() || entry.isFolderFeed()) {
                    return false;
                }
            }
        }
        return true;
    }

    public int size() {
        AbstractMap<Uri, ComicDatabase.BookEntry> map = this.entries;
        if (map != null) {
            return map.size();
        }
        return 0;
    }

    /**
     * With cache set, each entry is released with true at once. Otherwise a StopEntryTask that
     * releases with false is passed to UriUtils.runWithPermission for the entry's feed URI.
     */
    public void reloadAll(Context context, boolean cache) {
        LinkedHashMap map = this.entries;
        if (map != null) {
            Iterator it = map.values().iterator();
            while (it.hasNext()) {
                ComicDatabase.BookEntry entry = (ComicDatabase.BookEntry) it.next();
                if (cache) {
                    entry.release(true);
                } else {
                    UriUtils.runWithPermission(context, entry.feed.getUri(), false, new StopEntryTask(entry), null);
                }
            }
        }
    }

    /**
     * Same test as allFinished plus a null coverUri check, so it can be true only where
     * allFinished is.
     */
    public boolean allCompleted() {
        LinkedHashMap map = this.entries;
        if (map != null) {
            Iterator it = map.values().iterator();
            while (it.hasNext()) {
                ComicDatabase.BookEntry entry = (ComicDatabase.BookEntry) it.next();
                if (entry.dbId == 0 || entry.feed.isWritable() || entry.isFolderFeed() || entry.coverUri == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A favorite-flagged entry counts as pending when readPages > 0, unless seriesIndex is 2 and
     * readPages equals flagsC. Any other entry counts unless seriesIndex is 2 and pageCount is
     * negative. Example: a favorite with readPages 5, seriesIndex 2 and flagsC 5 is skipped; with
     * flagsC 3 the method returns true.
     */
    public boolean hasPending() {
        LinkedHashMap<Uri, ComicDatabase.BookEntry> map = this.entries;
        if (map != null) {
            Iterator it = map.values().iterator();
            while (it.hasNext()) {
                ComicDatabase.BookEntry entry = (ComicDatabase.BookEntry) it.next();
                if (entry.isFavorite()) {
                    int i = entry.readPages;
                    if (i <= 0 || (entry.seriesIndex == 2 && i == entry.flagsC)) {
                        continue;
                    }
                    return true;
                }
                if (entry.seriesIndex == 2 && entry.pageCount < 0) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    public boolean isNotEmpty() {
        AbstractMap<Uri, ComicDatabase.BookEntry> map = this.entries;
        return map != null && !map.isEmpty();
    }

    /**
     * Unpinned maps to state 1, pinned to 2. Only database-id entries get their rightToLeft field
     * updated; folder2 hosts other than folder and series write nothing.
     */
    public void applyPinnedState(boolean pinned) {
        // The state is always 1 or 2: false maps to 1, not 0.
        int state = 1;
        if (pinned) {
            state = 2;
        }
        if (this.entries != null) {
            ComicDatabase db = ComicDatabase.getInstance(CDisplayApp.getInstance());
            Iterator it = this.entries.values().iterator();
            while (it.hasNext()) {
                ComicDatabase.BookEntry entry = (ComicDatabase.BookEntry) it.next();
                if (entry.isFolderFeed()) {
                    ComicDatabase.FolderFeed feed = (ComicDatabase.FolderFeed) entry.feed;
                    String host = feed.getUri().getHost();
                    if (!host.equals("folder")) {
                        if (host.equals("series")) {
                            db.setDirectionBySerie(feed.getFileName(), state);
                        }
                    } else {
                        db.setDirectionByFolder(feed.getFileName(), state);
                    }
                } else if (entry.isFavorite()) {
                    db.setDirectionByFolderPath(entry.feed.getUri(), state);
                } else {
                    db.setDirection(entry.dbId, state);
                    // Only this branch mirrors the new direction in memory; folder and
                    // favorite-flagged entries keep their current rightToLeft.
                    entry.rightToLeft = pinned;
                }
            }
        }
    }

    public boolean isSingleEntry() {
        // A series URI in the navigator rules out a single entry before the map is examined.
        if (MediaUtils.isSeriesUri(CDisplayApp.getFragmentNavigator().currentUri)) {
            return false;
        }
        LinkedHashMap map = this.entries;
        if (map != null) {
            int index = 1;
            Iterator it = map.values().iterator();
            while (it.hasNext()) {
                ComicDatabase.BookEntry entry = (ComicDatabase.BookEntry) it.next();
                // index is 2 on the second iteration, so any second entry fails. An empty or null
                // selection falls through to true.
                if (index > 1 || entry.title == null || entry.isFolderFeed()) {
                    return false;
                }
                index++;
            }
        }
        return true;
    }

    /**
     * Removes by the entry's feed URI, the same key addEntry used; a null map is ignored.
     */
    public void removeEntry(ComicDatabase.BookEntry entry) {
        AbstractMap<Uri, ComicDatabase.BookEntry> map = this.entries;
        if (map != null) {
            map.remove(entry.feed.getUri());
        }
    }

    /**
     * Each URI gets its own CacheLookupTask. The task reads the map again when it runs, so it sees
     * the selection as it is at that moment.
     */
    public void reloadEntries(Context context) {
        MediaTaskQueue callback = CDisplayApp.getMediaTaskQueue();
        LinkedHashMap map = this.entries;
        if (map != null) {
            Iterator it = map.keySet().iterator();
            while (it.hasNext()) {
                Uri uri = (Uri) it.next();
                UriUtils.runWithPermission(context, uri, false, new CacheLookupTask(this, uri, callback), null);
            }
        }
    }

    /**
     * Marks every entry skipEquals before clearing and nulling the map; clearEntries does the same
     * without setting the flag.
     */
    public void release() {
        LinkedHashMap map = this.entries;
        if (map != null) {
            Iterator it = map.values().iterator();
            while (it.hasNext()) {
                ((ComicDatabase.BookEntry) it.next()).skipEquals = true;
            }
            this.entries.clear();
            this.entries = null;
        }
    }

    /**
     * Only SafFile feeds with file access are checked. An existing directory that is not writable
     * (API 23+) or is removable (older) must pass CDisplayApp.requestStorageAccess, else false.
     * A null map gives true.
     */
    public boolean checkWritableFiles(Activity activity) {
        LinkedHashMap map = this.entries;
        if (map == null) {
            return true;
        }
        Iterator it = map.values().iterator();
        while (it.hasNext()) {
            ComicDatabase.BookEntry entry = (ComicDatabase.BookEntry) it.next();
            if ((entry.feed instanceof SafFile) && UriUtils.hasFileAccess()) {
                File dir = (File) entry.feed.getRawFile();
                // On SDK 23+ the test is write permission; on older releases any removable volume
                // needs access. requestStorageAccess is called only when that test fails, and a
                // false result from it ends the scan.
                if (dir != null && dir.exists() && ((Build.VERSION.SDK_INT >= 23 ? !dir.canWrite() : Environment.isExternalStorageRemovable(dir)) && !CDisplayApp.requestStorageAccess(dir, activity))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Passes the live values view, with the mask and request code, to ComicDatabase.addLocations;
     * a null map does nothing.
     */
    public void updateLabels(String tagMask, int requestCode) {
        if (this.entries != null) {
            ComicDatabase.getInstance(CDisplayApp.getInstance()).addLocations(this.entries.values(), tagMask, requestCode);
        }
    }

    /**
     * True if some folder feed is unchecked, or some entry with a database id has flagsA of 0 or
     * below, meaning applyFavorites(true) has not marked it. Entries with dbId 0 that are not
     * folder feeds are ignored.
     */
    public boolean hasPendingDownload() {
        LinkedHashMap<Uri, ComicDatabase.BookEntry> map = this.entries;
        if (map != null) {
            for (ComicDatabase.BookEntry entry : map.values()) {
                if (entry.isFolderFeed()) {
                    if (!entry.checked) {
                        return true;
                    }
                } else if (entry.dbId != 0 && entry.flagsA <= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when no entry has a database id and none is a folder feed; a null or empty map
     * counts as idle.
     */
    public boolean allIdle() {
        LinkedHashMap map = this.entries;
        if (map != null) {
            Iterator it = map.values().iterator();
            while (it.hasNext()) {
                ComicDatabase.BookEntry entry = (ComicDatabase.BookEntry) it.next();
                if (entry.dbId != 0 || entry.isFolderFeed()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Favorite-flagged entries count when readPages > 0 and flagsC + flagsB > 0. Other entries
     * count when seriesIndex is non-zero, and applyStatus sets seriesIndex to the status. Example:
     * a favorite with readPages 4 and both flags 0 gives false; after applyStatus(2) sets flagsC
     * to 4, it gives true.
     */
    public boolean hasActiveTransfer() {
        LinkedHashMap map = this.entries;
        if (map != null) {
            Iterator it = map.values().iterator();
            while (it.hasNext()) {
                ComicDatabase.BookEntry entry = (ComicDatabase.BookEntry) it.next();
                if (entry.isFavorite()) {
                    int i = entry.readPages;
                    if (i > 0 && entry.flagsC + entry.flagsB > 0) {
                        return true;
                    }
                } else if (entry.seriesIndex != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates the map on first use. An entry whose URI is already present replaces the earlier one
     * and keeps that one's original position.
     */
    public void addEntry(ComicDatabase.BookEntry entry) {
        if (this.entries == null) {
            this.entries = new LinkedHashMap();
        }
        this.entries.put(entry.feed.getUri(), entry);
    }

    public void clearEntries() {
        LinkedHashMap map = this.entries;
        if (map != null) {
            map.clear();
            this.entries = null;
        }
    }

    /**
     * Writes the status per entry kind, as applyFavorites does. Folder and favorite-flagged
     * entries also have their counters reset through updateEntryState, while plain entries only
     * lose a cached pageCount.
     */
    public void applyStatus(int status) {
        if (this.entries != null) {
            ComicDatabase db = ComicDatabase.getInstance(CDisplayApp.getInstance());
            Iterator it = this.entries.values().iterator();
            while (it.hasNext()) {
                ComicDatabase.BookEntry entry = (ComicDatabase.BookEntry) it.next();
                if (entry.isFolderFeed()) {
                    ComicDatabase.FolderFeed feed = (ComicDatabase.FolderFeed) entry.feed;
                    String host = feed.getUri().getHost();
                    if (!host.equals("folder")) {
                        if (host.equals("series")) {
                            db.setStatusBySerie(feed.getFileName(), status);
                        }
                    } else {
                        db.setStatusByFolder(feed.getFileName(), status);
                    }
                    updateEntryState(status, entry);
                } else if (entry.isFavorite()) {
                    db.setStatusByFolderPath(entry.feed.getUri(), status);
                    updateEntryState(status, entry);
                } else {
                    db.resetStatus(entry.dbId, status);
                    if (entry.pageCount >= 0) {
                        entry.pageCount = -1;
                    }
                }
                // Every entry records the status here, which hasPending and hasActiveTransfer
                // later read.
                entry.seriesIndex = status;
            }
        }
    }

    /**
     * Matches by feed URI, so a different entry object with the same URI counts as contained.
     */
    public boolean containsEntry(ComicDatabase.BookEntry entry) {
        AbstractMap<Uri, ComicDatabase.BookEntry> map = this.entries;
        return map != null && map.containsKey(entry.feed.getUri());
    }

    /**
     * The counterpart of hasPendingDownload: true if some folder feed is checked or some other
     * entry has a positive flagsA, whatever its dbId.
     */
    public boolean hasCheckedEntry() {
        LinkedHashMap<Uri, ComicDatabase.BookEntry> map = this.entries;
        if (map != null) {
            for (ComicDatabase.BookEntry entry : map.values()) {
                if (entry.isFolderFeed()) {
                    if (entry.checked) {
                        return true;
                    }
                } else if (entry.flagsA > 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
