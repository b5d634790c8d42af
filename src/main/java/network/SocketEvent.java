/*
 * Immutable event carrying a message plus either a numeric code or a string key. hasStringCode
 * records which constructor built it, and the unused field is left as code 0 or key null.
 */
package network;

import java.util.EventObject;

public class SocketEvent extends EventObject {
	
	private final int code;
	private final boolean hasStringCode;
	private final String key;
	private final String message;
	
	public SocketEvent(Object source, int code, String message) {
		super(source);
		
		this.code = code;
		this.message = message;
		this.hasStringCode = false;
		this.key = null;
		
	}
	
	public SocketEvent(Object source, String key, String message) {
		super(source);
		
		this.code = 0;
		this.hasStringCode = true;
		this.key = key;
		this.message = message;
		
	}
	
}
