package netutil;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A read-only view backed by a {@link CopyOnWriteArrayList}.
 * <p>
 * The backing list is not exposed; only its size and iteration are available.
 */
public class CopyOnWriteList<E> implements Serializable, Iterable<E> {
    /**
     * Iteration works on a snapshot, so iterators never throw ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<E> items = new CopyOnWriteArrayList<E>();

    public int size() {
        return items.size();
    }

    public Iterator<E> iterator() {
        return items.iterator();
    }

}
