/*
 * Exposes an SSLContext as a plain SocketFactory. Every createSocket overload asks the context for
 * its SSL socket factory on each call and delegates with the same arguments, so each socket comes
 * from that context's TLS configuration.
 */
package app.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

public class TlsSocketFactory extends SocketFactory {
	private final SSLContext sslContext;
	
	public TlsSocketFactory(SSLContext sslContext) {
		this.sslContext = sslContext;
	}
	
	@Override
	public Socket createSocket() throws IOException {
		return this.sslContext.getSocketFactory().createSocket();
	}
	
	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return this.sslContext.getSocketFactory().createSocket(host, port);
	}
	
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return this.sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
	}
	
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return this.sslContext.getSocketFactory().createSocket(host, port);
	}
	
	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return this.sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
	}
}
