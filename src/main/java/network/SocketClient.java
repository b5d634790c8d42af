/*
 * Base class for TCP clients. connect resolves a host name, creates a socket from the configured
 * factory, applies buffer sizes, connects with a timeout and opens the input and output streams,
 * which subclasses use through protected fields. disconnect closes the socket and both streams,
 * ignoring close errors, then nulls the connection fields so isConnected reports false. Subclasses
 * supply the event dispatcher, and notifyError and notifyMessage forward to it only when it has
 * listeners.
 */
package network;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

public abstract class SocketClient {
	
	/**
	 * Shared JVM-default factories, also used whenever a setter receives null.
	 */
	private static final SocketFactory DEFAULT_SOCKET_FACTORY;
	private static final ServerSocketFactory DEFAULT_SERVER_SOCKET_FACTORY;
	
	static {
		DEFAULT_SOCKET_FACTORY = SocketFactory.getDefault();
		DEFAULT_SERVER_SOCKET_FACTORY = ServerSocketFactory.getDefault();
	}
	
	private Proxy proxy;
	/**
	 * Milliseconds passed to Socket.connect; the constructor sets 60000.
	 */
	protected int connectTimeout;
	/**
	 * -1 means the socket's default buffer size is left unchanged; the same holds for
	 * sendBufferSize.
	 */
	private int receiveBufferSize;
	private int sendBufferSize;
	private Charset charset;
	protected Socket socket;
	protected String remoteHost;
	protected InputStream inputStream;
	protected OutputStream outputStream;
	/**
	 * Read timeout in milliseconds, applied in openStreams; 0 means reads block with no limit.
	 */
	protected int soTimeout;
	protected int dataTimeout;
	protected SocketFactory socketFactory;
	protected ServerSocketFactory serverSocketFactory;
	
	public SocketClient() {
		
		this.connectTimeout = 60000;
		this.receiveBufferSize = -1;
		this.sendBufferSize = -1;
		this.charset = Charset.defaultCharset();
		this.socket = null;
		this.remoteHost = null;
		this.inputStream = null;
		this.outputStream = null;
		this.soTimeout = 0;
		this.dataTimeout = 0;
		this.socketFactory = SocketClient.DEFAULT_SOCKET_FACTORY;
		this.serverSocketFactory = SocketClient.DEFAULT_SERVER_SOCKET_FACTORY;
		
	}
	
	/**
	 * Called twice per notify call, so implementations should return the same dispatcher each
	 * time.
	 */
	protected abstract SocketEventDispatcher getEventDispatcher();
	
	public void setSocketFactory(SocketFactory socketFactory) {
		
		if (socketFactory == null)
			this.socketFactory = SocketClient.DEFAULT_SOCKET_FACTORY;
		else
			this.socketFactory = socketFactory;
		
	}
	
	public boolean isConnected() {
		
		if (socket == null)
			return false;
		else
			return this.socket.isConnected();
		
	}
	
	public InetAddress getRemoteAddress() {
		
		// Needs a connected client; after disconnect socket is null, and this throws
		// NullPointerException.
		return this.socket.getInetAddress();
		
	}
	
	protected void openStreams() throws IOException {
		
		// Applied before the streams are taken, so the very first read already uses the timeout.
		this.applySoTimeout();
		this.inputStream = socket.getInputStream();
		this.outputStream = socket.getOutputStream();
		
	}
	
	protected void applySoTimeout() throws SocketException {
		
		this.socket.setSoTimeout(this.soTimeout);
		
	}
	
	public void setConnectTimeout(int timeout) {
		
		this.connectTimeout = timeout;
		
	}
	
	protected void notifyError(int error, String message) {
		
		// Skips building an event when no one is listening.
		if (this.getEventDispatcher().getListenerCount() > 0) {
			
			this.getEventDispatcher().fireError(error, message);
			
		}
		
	}
	
	protected void notifyMessage(String error, String message) {
		
		if (this.getEventDispatcher().getListenerCount() > 0) {
			
			this.getEventDispatcher().fireMessage(error, message);
			
		}
		
	}
	
	/**
	 * The second argument is used as the remote port, and no local address is bound.
	 */
	public void connect(String remoteHost, int localPort) throws IOException {
		
		this.remoteHost = remoteHost;
		// Host name lookup happens here and throws UnknownHostException for names that cannot be
		// resolved.
		connectSocket(InetAddress.getByName(remoteHost), localPort, null, -1);
		
	}
	
	private void connectSocket(InetAddress remoteAddress, int remotePort, 
			InetAddress localAddress, int localPort) throws IOException {
		
		// The socket is created unconnected so that buffer sizes and binding can be applied before
		// connecting.
		this.socket = this.socketFactory.createSocket();
		
		if (this.receiveBufferSize != -1) {
			
			this.socket.setReceiveBufferSize(this.receiveBufferSize);
			
		}
		
		if (this.sendBufferSize != -1) {
			
			this.socket.setSendBufferSize(this.sendBufferSize);
			
		}
		
		if (localAddress != null) {
			
			this.socket.bind(new InetSocketAddress(localAddress, localPort));
			
		}
		
		// Throws SocketTimeoutException if no connection is made within connectTimeout
		// milliseconds; a timeout of 0 waits without limit.
		this.socket.connect(new InetSocketAddress(remoteAddress, remotePort), this.connectTimeout);
		this.openStreams();
		
	}
	
	public InetAddress getLocalAddress() {
		
		return this.socket.getLocalAddress();
		
	}
	
	public boolean isRemoteSocket(Socket socket) {
		
		// Compares addresses only, not ports, so a socket to the same host on a different port
		// also matches.
		return socket.getInetAddress().equals(getRemoteAddress());
		
	}
	
	public void disconnect() throws IOException {
		
		// Each close swallows IOException, so all three resources are closed even if one of them
		// fails.
		this.closeSocket(this.socket);
		closeQuietly(this.inputStream);
		closeQuietly(this.outputStream);
		
		// Nulling the fields makes isConnected return false and lets connect start over.
		this.socket = null;
		this.remoteHost = null;
		this.inputStream = null;
		this.outputStream = null;
		
	}
	
	private void closeSocket(Socket socket) {
		
		if (socket != null) {
			
			try {
				
				socket.close();
				
			}
			catch (IOException e) {
			}
			
		}
		
	}
	
	private void closeQuietly(Closeable obj) {
		
		if (obj != null) {
			
			try {
				
				obj.close();
				
			}
			catch (IOException e) {
			}
			
		}
		
	}
	
	public void setServerSocketFactory(ServerSocketFactory serverSocketFactory) {
		
		if (serverSocketFactory == null)
			this.serverSocketFactory = SocketClient.DEFAULT_SERVER_SOCKET_FACTORY;
		else
			this.serverSocketFactory = serverSocketFactory;
		
	}
	
	public Proxy getProxy() {
		
		return this.proxy;
		
	}
	
	public void setDataTimeout(int timeout) {
		
		this.dataTimeout = timeout;
		
	}
	
}
