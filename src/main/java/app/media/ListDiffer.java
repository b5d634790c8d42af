/*
 * Keeps a list of items with unique keys in step with a new target list and reports each change
 * through the abstract callbacks. updateList drops repeated keys from the target. computeDiff then
 * removes held items whose keys are gone and swaps in the target version of items whose contents
 * differ. applyTargetOrder then inserts new items and moves existing ones until the order matches,
 * and hasSameContents can finally verify the result. The shared key-to-position map is rebuilt at
 * the start of applyTargetOrder, so each position callback refers to the list as changed by all
 * earlier callbacks.
 */
package app.media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public abstract class ListDiffer<T> {
    private final List<T> items;
    /**
     * Maps each key to its Integer position in items; a missing entry means the key is absent, so
     * the code treats a null lookup as "not present".
     */
    private final HashMap indexByKey = new HashMap();
    /**
     * Scan position of computeDiff; flushRemoves rewinds it so the scan resumes correctly after
     * the removed items close up.
     */
    private int currentIndex;
    /**
     * Inclusive start and end of pending runs, with -1 as start meaning no run: the remove run
     * holds held items whose key is not in the target, the move run holds kept items whose
     * contents differ from the target item of that key, and the insert run holds target positions
     * whose key is not yet held.
     */
    private int removeStart = -1;
    private int removeEnd = -1;
    private int moveStart = -1;
    private int moveEnd = -1;
    private int insertStart = -1;
    private int insertEnd = -1;

    public abstract Object getKey(T item);
    public abstract void onItemMoved(int from, int to);
    public abstract void onRangeInserted(int start, int count);
    public abstract void onRangeChanged(int start, int count);
    public abstract void onRangeRemoved(int start, int count);

    /**
     * The list passed in is kept itself, and its later duplicates are removed from it: for [A, A2,
     * B] with A and A2 sharing a key, A2 is dropped and the index becomes A:0, B:1. A null list
     * gives an empty one, so the loop never reaches list.remove.
     */
    public ListDiffer(List<T> list) {       
        items = (list != null) ? list : new ArrayList<T>();
        
        // drop items whose key already occurred
        int i = 0;
        while (i < items.size()) {
            Object key = getKey(items.get(i));
            if (indexByKey.get(key) == null) {
                indexByKey.put(key, i);
                i++;
            } else {
                // i stays put because the removal shifts the next item into slot i.
                list.remove(i);
            }
        }
    }

    /**
     * The target list is changed in place, since repeated keys are removed from it before diffing.
     * Returns true when detectChanges is false; otherwise true only if the held list ends up equal
     * to the target position by position with matching key indices.
     */
    public boolean updateList(List<T> list, boolean detectChanges) {
        HashMap newIndexByKey = new HashMap();   
        
        // drop items whose key already occurred
        int i = 0;
        while (i < list.size()) {
            Object key = getKey(list.get(i));
            if (newIndexByKey.get(key) == null) {
                newIndexByKey.put(key, i);
                i++;
            } else {
                list.remove(i);
            }
        }
        
        // Removals and content swaps must run first: applyTargetOrder only inserts and moves, and
        // it expects every remaining held key to have a place in the target.
        computeDiff(list, newIndexByKey);
        applyTargetOrder(list);
        return (detectChanges == false) || hasSameContents(list, newIndexByKey);
    }
    
    /**
     * Callers pass to <= from, since positions before to are already final. The moved key gets
     * index to and each key in [to, from) shifts up by one: moving 2 to 0 in [X, Y, Z] gives [Z,
     * X, Y] with Z:0, X:1, Y:2.
     */
    private void moveItem(int from, int to) {
        indexByKey.put(getKey(items.get(from)), to);
        
        for (int i = to; i < from; i++) {
            indexByKey.put(getKey(items.get(i)), i + 1);
        }
        
        if (to == items.size()) {
            items.add(items.remove(from));
        } else {
            items.add(to, items.remove(from));
        }
        onItemMoved(from, to);
    }
    
    /**
     * Only reports every position as changed; items and the index are left as they are.
     */
    public void clear() {
        onRangeChanged(0, items.size());
    }
    
    /**
     * Replaces each item in the run with the target item of the same key, so areEqual then holds
     * for them, and reports the whole run as one changed range.
     */
    private void flushMoves(List<T> target, HashMap targetIndices) {
        for (int i = moveStart; i <= moveEnd; i++) {
            final Integer index = (Integer) targetIndices.get(getKey(items.get(i)));
            if (index != null) {
                items.set(i, target.get(index));
            }
        }
        onRangeChanged(moveStart, moveEnd - moveStart + 1);
        moveStart = -1;
    }
    
    /**
     * Deletes at removeStart once per item in the run, since each removal shifts the next run item
     * into that slot. Later index entries are not shifted here; applyTargetOrder rebuilds them.
     */
    private void flushRemoves() {
        int i = removeEnd;
        while (i >= removeStart) {
            indexByKey.remove(getKey(items.get(removeStart)));
            items.remove(removeStart);
            --i;
        }
        onRangeRemoved(removeStart, removeEnd - removeStart + 1);
        // The item that followed the run now sits at removeStart, and the caller goes on treating
        // it there.
        currentIndex = removeStart;
        removeStart = -1;
    }
    
    /**
     * Target positions before insertStart already match, so each new item goes to its own target
     * position. Every later item then shifts by the run length and is renumbered.
     */
    private void flushInserts(List<T> newItems) {
        for (int i = insertStart; i <= insertEnd; i++) {
            items.add(i, newItems.get(i));
            indexByKey.put(getKey(newItems.get(i)), i);
        }
        for (int i = insertEnd + 1; i < items.size(); i++) {
            indexByKey.put(getKey(items.get(i)), i);
        }
        onRangeInserted(insertStart, insertEnd - insertStart + 1);
        insertStart = -1;
    }
    
    public T getItem(int viewType) {
        return items.get(viewType);
    }
    
    /**
     * Walks the held list once: with held [A, B, C] and target [C], A and B form the run 0..1. At
     * C the run is flushed as onRangeRemoved(0, 2), and C, now at 0 and equal to its target,
     * starts no run.
     */
    private void computeDiff(List<T> newlist, HashMap targetIndices) {
        removeStart = -1;
        moveStart = -1;
        for (currentIndex = 0; currentIndex < items.size(); currentIndex++) {
            final T currentItem = items.get(currentIndex);
            final Integer targetIndex = (Integer) targetIndices.get(getKey(currentItem));
            if (targetIndex == null) {
                if (removeStart == -1) {
                    removeStart = currentIndex;
                    removeEnd = currentIndex;
                } else {
                    if (currentIndex == removeEnd + 1) {
                        removeEnd = currentIndex;
                    } else {
                        flushRemoves();
                    }
                }
            } else {
                if (removeStart != -1) {
                    flushRemoves();
                }
                // Compares with the target item of the same key: equal ends any pending content
                // run, and differing starts or extends one.
                if (areEqual(currentItem, newlist.get(targetIndex))) {
                    if (moveStart != -1) {
                        flushMoves(newlist, targetIndices);
                    }
                } else {
                    if (moveStart == -1) {
                        moveStart = currentIndex;
                        moveEnd = currentIndex;
                    } else {
                        if (currentIndex == moveEnd + 1) {
                            moveEnd = currentIndex;
                        } else {
                            flushMoves(newlist, targetIndices);
                        }
                    }
                }
            }
        }
        // Runs still pending at the end are flushed, removals first.
        if (removeStart != -1) {
            flushRemoves();
        }
        if (moveStart != -1) {
            flushMoves(newlist, targetIndices);
        }
    }
    
    public boolean areEqual(Object a, Object b) {
        return a.equals(b);
    }
    
    /**
     * With held [A, B] and target [B, C, A], B moves from 1 to 0, giving [B, A], and C opens an
     * insert run at 1. At A the stored index 1 is raised by the run length to 2, C is inserted at
     * 1, and A already sits at 2, so A does not move.
     */
    private void applyTargetOrder(List<T> newlist) {
        indexByKey.clear();
        
        for (int i = 0; i < items.size(); i++) {
            indexByKey.put(getKey(items.get(i)), i);
        }

        insertStart = -1;
        for (int i = 0; i < newlist.size(); i++) {
            Integer from = (Integer) indexByKey.get(getKey(newlist.get(i)));
            if (from == null) {
                if (insertStart == -1) {
                    insertStart = i;
                    insertEnd = i;
                } else {
                    if (i == insertEnd + 1) {
                        insertEnd = i;
                    } else {
                        flushInserts(newlist);
                    }
                }
            } else {
                if (insertStart != -1) {
                    // The pending inserts land before from, so the found item shifts right by the
                    // run length.
                    from = from + (insertEnd - insertStart + 1);
                    flushInserts(newlist);
                }
                if (from != i) {
                    moveItem(from, i);
                }
            }
        }
        if (insertStart != -1) {
            flushInserts(newlist);
        }
    }
    
    /**
     * Compares lengths, then each position with areEqual, then checks that both key-to-index maps
     * hold the same pairs, looked up from each side.
     */
    private boolean hasSameContents(List<T> newlist, HashMap targetIndices) {
        if (items.size() != newlist.size()) {
            return false;
        }
        
        for (int i = 0; i < items.size(); i++) {
            if (!areEqual(items.get(i), newlist.get(i))) {
                return false;
            }
        }
        
        if (indexByKey.size() != targetIndices.size()) {
            return false;
        } else {
            for (Object key : indexByKey.keySet()) {
                if (Objects.equals(indexByKey.get(key), targetIndices.get(key)) == false) {
                    return false;
                }
            }
            for (Object obj : targetIndices.keySet()) {
                if (Objects.equals(indexByKey.get(obj), targetIndices.get(obj)) == false) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Reports a change at the item's current position; a null key is ignored.
     */
    public void refreshItem(T item) {
        final Object key = getKey(item);
        if (key != null) {
            Integer index = (Integer) indexByKey.get(key);
            if (index != null) {
                onRangeChanged(index, 1);
            }
        }
    }
    
    /**
     * Returns the held list itself; changes made through it are not reflected in the key index.
     */
    public List<T> getItems() {
        return items;
    }
    
    public int size() {
        return items.size();
    }
    
    /**
     * Uses the held list as its own target: repeated keys are dropped from it and the index is
     * rebuilt. check selects whether the equality test runs.
     */
    public boolean detectChanges(boolean check) {
        return updateList(this.items, check);
    }
}
