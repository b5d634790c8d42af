/*
 * Runs media tasks for comic book entries one at a time. enqueue records each entry by its
 * database ID, both in a FIFO deque and in a lookup table, and asks the app's task host to start
 * work only when no run is active. The methods expect a worker to take items with dequeue, which
 * makes that ID current and clears the cancel flag. The worker then reports through
 * notifyProgress, notifyCompleted or notifyCancelled and calls scheduleNext, which either requests
 * the next start or marks the queue idle. Listeners are held weakly, and any that are no longer
 * referenced elsewhere are dropped during the next notification.
 */
package app.content;

import android.net.Uri;

import app.comics.ComicDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class MediaTaskQueue {
	/**
	 * Weak references, so registering here does not keep a listener alive; cleared entries are
	 * pruned while notifying.
	 */
	private final List<WeakReference<Listener>> listeners = new ArrayList<>();
	/**
	 * Sets the order in which dequeue hands out IDs; every change to it is made together with
	 * pending under the lock, so both hold the same IDs.
	 */
	private final ArrayDeque<Long> queue = new ArrayDeque<>();
	private final Hashtable<Long,ComicDatabase.BookEntry> pending = new Hashtable<>();
	/**
	 * True from the first enqueue until scheduleNext finds the deque empty; while it is true,
	 * enqueue does not ask the task host to start again.
	 */
	private boolean started = false;
	/**
	 * ID of the item being worked on, 0 when none.
	 */
	private final AtomicLong currentId = new AtomicLong();
	private int currentProgress = 0;
	/**
	 * Set by cancel or markCancelled for the active item and reset by dequeue, so a running task
	 * has to poll isCancelled to stop.
	 */
	private final AtomicBoolean cancelled = new AtomicBoolean(false);
	
	public interface Listener {
		void onProgress(long id, int progress);
		void onCompleted(long id, Uri uri);
		void onCancelled(long id);
	}
	
	MediaTaskQueue() {
	}
	
	/**
	 * Checks whether an item is waiting in the queue.
	 * @param id Item ID.
	 * @return {@code true} if the item is pending.
	 */
	public boolean isPending(long id) {
		if(!started) return false;
		synchronized(this) {
			return pending.get(id) != null;
		}
	}
	
	public void cancel(long id) {
		boolean notify = false;
		synchronized(this) {
			// The active item is no longer in the deque, so it is only flagged, and listeners are
			// told at once, before the task itself stops.
			if(currentId.get() == id) {
				markCancelled();
				notify = true;
			} else if(pending.remove(id) != null) {
				notify = queue.remove(id);
			}
		}
		// Called after the lock is released, so the lock is not held while listener code runs.
		if(notify) notifyCancelled(id);
	}
	
	public void markCancelled() {
		cancelled.set(true);
	}
	
	public boolean isCancelled() {
		return cancelled.get();
	}
	
	public void enqueue(ComicDatabase.BookEntry entry) {
		synchronized(this) {
			// Duplicates are ignored: an entry whose ID is active or already waiting is not added
			// again, e.g. enqueueing ID 7 twice leaves one copy.
			if (currentId.get() == entry.dbId || (pending.get(entry.dbId) != null)) return;
			queue.add(entry.dbId);
			pending.put(entry.dbId, entry);
			// Only the first enqueue into an idle queue triggers a start; later items are reached
			// through scheduleNext.
			if(!started) {
				CDisplayApp.getTaskHost().startNext();
				started = true;
			}
		}
	}
	
	public void scheduleNext() {
		synchronized (this) {
			if (queue.size() > 0) {
				CDisplayApp.getTaskHost().startNext();
				return;
			}
			// The deque is empty, so clearing started lets the next enqueue trigger a new start.
			started = false;
		}
	}
	
	public ComicDatabase.BookEntry dequeue() {
		synchronized (this) {
			if (queue.size() <= 0) return null;
			// Resets the flag so a cancel aimed at the previous item does not stop this one.
			cancelled.set(false);
			Long id = queue.remove();
			currentId.set(id);
			return pending.remove(id);
		}
	}
	
	public int getQueueSize() {
		synchronized (this) {
			return queue.size();
		}
	}
	
	/**
	 * Gets the progress of the active item.
	 * @param id ID of queued item.
	 * @return Progress of active item, or <code>-1</code> if the specified
	 *         item is not the active item or if queue is not started.
	 */
	public int getProgressFor(long id) {
		if(!started) return -1;
		if(currentId.get() == id) return currentProgress;
		return -1;
	}
	
	public void notifyProgress(long id, int progress) {
		// Stores the progress for getProgressFor and makes the reported ID the current one.
		currentProgress = progress;
		currentId.set(id);
		// Iterates backward so that removing a cleared reference does not skip the next listener.
		for(int i=listeners.size()-1;i>=0;i--) {
			Listener l = listeners.get(i).get();
			if(l == null) listeners.remove(i);
			else l.onProgress(id, progress);
		}
	}
	
	public void notifyCompleted(long id, Uri cover) {
		// Clears the current ID unconditionally, so getProgressFor returns -1 for every ID
		// afterwards.
		currentId.set(0);
		for(int i=listeners.size()-1;i>=0;i--) {
			Listener l = listeners.get(i).get();
			if(l == null) listeners.remove(i);
			else l.onCompleted(id, cover);
		}
	}
	
	public void notifyCancelled(long id) {
		// Clears the current ID only if it still equals the cancelled one, so cancelling a waiting
		// item leaves the active item's ID intact.
		currentId.compareAndSet(id, 0);
		for(int i=listeners.size()-1;i>=0;i--) {
			Listener l = listeners.get(i).get();
			if(l == null) listeners.remove(i);
			else l.onCancelled(id);
		}
	}
	
	public void addListener(Listener l) {
		for(int i=0;i<listeners.size();i++) {
			Listener c = listeners.get(i).get();
			// Identity comparison; a listener that is already registered is not added twice.
			if(c == l) return;
		}
		listeners.add(new WeakReference<>(l));
	}
	
	public void removeListener(Listener l) {
		for(int i=0;i<listeners.size();i++) {
			Listener c = listeners.get(i).get();
			if(c != l) continue;
			// Clears the reference before removing it; only the first match is removed.
			listeners.get(i).clear();
			listeners.remove(i);
			break;
		}
	}
}
