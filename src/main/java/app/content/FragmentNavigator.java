/*
 * Keeps a back stack of visited URI and title pairs and a small cache of the fragments shown for
 * them. navigate pushes the current location onto the history, and goBack pops the newest entry.
 * Both then call createFragment, which looks up or builds the fragment for the target URI, makes
 * that URI current and persists the history through AppSettings. Entries dropped from the history
 * are cleared and pooled for reuse, and restoreHistory rebuilds the stack from saved settings.
 */
package app.content;

import android.content.Context;
import android.net.Uri;
import android.util.LruCache;

import androidx.fragment.app.Fragment;

import app.actions.SettingsPageFragment;

import com.galdenor.cdisplay.browser.BrowseFragment;
import com.galdenor.cdisplay.imaging.MediaUtils;
import com.galdenor.cdisplay.settings.AppSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class FragmentNavigator {
	/**
	 * Pool of cleared HistoryEntry objects that navigate and restoreHistory reuse before
	 * allocating new ones.
	 */
	private final Queue recycledEntries = new LinkedBlockingQueue();
	/**
	 * Back stack ordered oldest first; its last element is where goBack returns.
	 */
	private final List history;
	private final LruCache fragmentCache;
	public Uri currentUri;
	public String currentTitle = null;
	
	FragmentNavigator() {
		this.history = new ArrayList();
		// Holds at most five fragments, because every entry counts as size 1.
		this.fragmentCache = new LruCache(5) {
			protected int entrySize(Uri path, Fragment uris) {
				return 1;
			}
			
			// Receives the removed old value as bytes, so the fragment leaving the cache, whether
			// evicted or replaced by put, is released and no longer retained.
			protected void releaseFragment(boolean evicted, Uri path, Fragment bytes, Fragment data) {
				if (bytes instanceof Releasable) {
					((Releasable) bytes).release();
				}
				bytes.setRetainInstance(false);
			}
			
			@Override
			protected void entryRemoved(boolean evicted, Object path, Object bytes, Object data) {
				this.releaseFragment(evicted,(Uri) path, (Fragment) bytes, (Fragment) data);
			}
			
			@Override
			protected int sizeOf(Object path, Object data) {
				return this.entrySize((Uri) path, (Fragment) data);
			}
		};
	}
	
	/**
	 * Reuses the cached fragment for the URI when present. Otherwise it builds one by URI kind
	 * (home, settings, or a browse fragment given the URI and title) and caches it.
	 */
	private Fragment createFragment(Context context, Uri path, String title) {
		Fragment fragment = (Fragment) this.fragmentCache.get(path);
		if (fragment == null) {
			if (MediaUtils.isHomeUri(path)) {
				fragment = new BuyItemList();
			} else if (MediaUtils.isSettingsUri(path)) {
				fragment = new SettingsPageFragment();
			} else {
				fragment = new BrowseFragment();
				((BrowseFragment) fragment).setBrowseArguments(path, title);
			}
			this.putFragment(path, fragment);
		}
		
		this.currentUri = path;
		this.currentTitle = title;
		this.saveHistory(context);
		return fragment;
	}
	
	/**
	 * Writes the current location to slot 0, then up to 15 earlier non-query entries, newest
	 * first, to slots 1 to 15, and records that count. For example, 20 saved-eligible entries give
	 * slots 1 to 15 and size 15. A current query URI skips saving.
	 */
	private void saveHistory(Context context) {
		if (!MediaUtils.isQueryUri(this.currentUri)) {
			Uri path = this.currentUri;
			String title = this.currentTitle;
			AppSettings.setHistoryEntry(context, 0, path, title);
			int count = 0;
			
			for (int index = this.history.size() - 1; index >= 0; --index) {
				FragmentNavigator.HistoryEntry entry = (FragmentNavigator.HistoryEntry) this.history.get(index);
				if (!MediaUtils.isQueryUri(entry.uri)) {
					++count;
					AppSettings.setHistoryEntry(context, count, entry.uri, entry.title);
					if (count == 15) {
						break;
					}
				}
			}
			
			AppSettings.setHistorySize(context, count);
		}
	}
	
	public void putFragment(Uri path, Fragment fragment) {
		if (fragment != this.fragmentCache.get(path)) {
			this.fragmentCache.put(path, fragment);
			fragment.setRetainInstance(true);
		}
	}
	
	/**
	 * Re-enters the current location and saves history again; currentUri must already be set,
	 * since LruCache rejects a null key.
	 */
	public Fragment currentFragment(Context context) {
		return this.createFragment(context, this.currentUri, this.currentTitle);
	}
	
	public Fragment navigate(Context context, Uri path, String title) {
		if (this.currentUri != null) {
			Object foundEntry = (FragmentNavigator.HistoryEntry) this.recycledEntries.poll();
			if (foundEntry == null) {
				foundEntry = new FragmentNavigator.HistoryEntry();
			}
			
			((HistoryEntry)foundEntry).uri = this.currentUri;
			((HistoryEntry)foundEntry).title = this.currentTitle;
			this.history.add((FragmentNavigator.HistoryEntry) foundEntry);
		}
		
		// Caps the stack at 50 by dropping the oldest entry, clearing it and pooling it; one drop
		// offsets the single entry added above.
		if (this.history.size() > 50) {
			HistoryEntry foundEntry = (FragmentNavigator.HistoryEntry) this.history.remove(0);
			foundEntry.title = null;
			foundEntry.uri = null;
			this.recycledEntries.offer(foundEntry);
		}
		
		return this.createFragment(context, path, title);
	}
	
	public void restoreHistory(Context context) {
		// Reads slots from the highest index down to 1 and appends each, so slot 1, the newest,
		// ends at the tail and is popped first by goBack. Slot 0 is not restored, and slots
		// without a URI are skipped.
		for (int i = AppSettings.getHistorySize(context); i > 0; --i) {
			Uri path = AppSettings.getHistoryUri(context, i);
			if (path != null) {
				String title = AppSettings.getHistoryTitle(context, i);
				Object foundEntry = (FragmentNavigator.HistoryEntry) this.recycledEntries.poll();
				if (foundEntry == null) {
					foundEntry = new FragmentNavigator.HistoryEntry();
				}
				
				((HistoryEntry)foundEntry).uri = path;
				((HistoryEntry)foundEntry).title = title;
				this.history.add((FragmentNavigator.HistoryEntry) foundEntry);
			}
		}
	}
	
	public void clearCache() {
		// evictAll releases each fragment through entryRemoved.
		fragmentCache.evictAll();
		// Empties the entry pool; the history list itself is kept.
		recycledEntries.clear();
	}
	
	public void pauseFragments() {
		// Iterates a snapshot of the cache and pauses only fragments that implement Releasable.
		Iterator iterator = fragmentCache.snapshot().values().iterator();
		while (iterator.hasNext()) {
			Fragment fr = (Fragment) iterator.next();
			if (fr instanceof Releasable) {
				((Releasable) fr).pause();
			}
		}
		
	}
	
	public Fragment goBack(Context context) {
		int historyIndex = this.history.size();
		if (historyIndex > 0) {
			// Removing the entry before createFragment saves history keeps the location now shown
			// out of the persisted back stack.
			Object foundEntry = (FragmentNavigator.HistoryEntry) this.history.remove(historyIndex - 1);
			Fragment foundFragment = this.createFragment(context,((HistoryEntry)foundEntry).uri,((HistoryEntry)foundEntry).title);
			((HistoryEntry)foundEntry).title = null;
			((HistoryEntry)foundEntry).uri = null;
			this.recycledEntries.offer((FragmentNavigator.HistoryEntry) foundEntry);
			return foundFragment;
		} else {
			return null;
		}
	}
	
	public interface Releasable {
		void release();
		
		void pause();
	}
	
	private static final class HistoryEntry {
		Uri uri;
		String title;
		
		private HistoryEntry() {
		}
	}
}
