package netutil;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Class that provides utility methods for {@link SSLSocket}s.
 */
public abstract class SslSockets {

    /**
     * Enables hostname verification.
     *
     * @param socket socket to enable verification on.
     * @return true if successful, false if not.
     */
    public static boolean enableHostnameVerification(final SSLSocket socket) {
        // Changes to params take effect only once they are set back on the socket, because
        // getSSLParameters returns a copy.
        final SSLParameters params = socket.getSSLParameters();
        if (params != null) {
            SslParams.setIdentificationAlgorithm(params, "HTTPS");
            socket.setSSLParameters(params);
            return true;
        }
        return false;
    }

}
