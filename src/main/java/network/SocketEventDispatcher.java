package network;

import java.io.Serializable;
import java.util.EventListener;
import java.util.Iterator;

import netutil.CopyOnWriteList;

/**
 * Builds a SocketEvent stamped with the given source for each error or message call and hands it to
 * every registered SocketEventListener.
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
		
		SocketEvent event = new SocketEvent(this.source, i, s);
		Iterator<EventListener> iterator = listeners.iterator();
		while (iterator.hasNext()) {
			((SocketEventListener) iterator.next()).replyReceived(event);
		}
		
	}
	
	public void fireMessage(String s, String s1) {
		
		SocketEvent event = new SocketEvent(this.source, s, s1);
		Iterator<EventListener> iterator = listeners.iterator();
		while (iterator.hasNext()) {
			((SocketEventListener) iterator.next()).commandSent(event);
		}
		
	}
	
	/**
	 * SocketClient checks this count first, so with no listeners no event is built.
	 */
	public int getListenerCount() {
		
		return listeners.size();
		
	}
	
}
