package network;

import java.io.Serializable;
import java.util.EventListener;
import java.util.Iterator;

import netutil.CopyOnWriteList;

/**
 * Builds a SocketEvent stamped with the given source for each error or message call, then looks at
 * the registered listeners.
 */
public class SocketEventDispatcher implements Serializable {
	
	/**
	 * Passed as the source of every event this dispatcher builds.
	 */
	private final Object source;
	
	public SocketEventDispatcher(Object source) {
		
		this.source = source;
		
	}
	
	private final CopyOnWriteList listeners = new CopyOnWriteList();
	
	public void fireError(int i, String s) {
		
		new SocketEvent(this.source, i, s);
		Iterator<EventListener> iterator = listeners.iterator();
		// A registered listener ends the dispatch with a NullPointerException.
		if (iterator.hasNext()) {
			android.support.v4.media.session.Cai2_2.Ohl8(iterator.next());
			throw null;
		}
		
	}
	
	public void fireMessage(String s, String s1) {
		
		new SocketEvent(this.source, s, s1);
		Iterator<EventListener> iterator = listeners.iterator();
		// A registered listener ends the dispatch with a NullPointerException.
		if (iterator.hasNext()) {
			android.support.v4.media.session.Cai2_2.Ohl8(iterator.next());
			throw null;
		}
		
	}
	
	/**
	 * SocketClient checks this count first, so with no listeners no event is built.
	 */
	public int getListenerCount() {
		
		return listeners.size();
		
	}
	
}
