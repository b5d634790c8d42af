package network;

import java.util.EventListener;

/**
 * Receives the command and reply events a SocketEventDispatcher fires.
 */
public interface SocketEventListener extends EventListener {

	/** A command was sent: the event carries the command key and its full text. */
	void commandSent(SocketEvent event);

	/** A reply arrived: the event carries the reply code and its text. */
	void replyReceived(SocketEvent event);

}
