package netutil;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Class that provides access to functions for creating new {@link SSLContext}s.
 */
public abstract class SslContexts {

    /**
     * Creates a new secure socket layer context instance with the given protocol.
     * <p>
     * Will also initialize the context with the given Key- and TrustManagers.
     *
     * @param protocol the protocol of the context instance (see {@link SSLContext#getInstance(String)}).
     * @param keyManagers the Key Managers to use for the context, or {@code null} for defaults.
     * @param trustManagers the Trust Managers to use for the context, or {@code null} for defaults.
     * @return the initialized context.
     * @throws IOException whenever problems occur with the SSL engine.
     */
    public static SSLContext createContext(final String protocol,
                                           final KeyManager[] keyManagers,
                                           final TrustManager[] trustManagers) throws IOException {
        try {
            // An unknown protocol throws NoSuchAlgorithmException, which is caught below as a
            // GeneralSecurityException.
            final SSLContext result = SSLContext.getInstance(protocol);
            // The null SecureRandom makes init use the default source of randomness.
            result.init(keyManagers, trustManagers, null);
            return result;
        } catch (GeneralSecurityException e) {
            // Security failures are rethrown as IOException with the original exception kept as
            // the cause, so callers handle a single checked type.
            IOException io = new IOException("Could not initialize SSL context");
            io.initCause(e);
            throw io;
        }
    }

    /**
     * Creates a new secure socket layer context instance with the given protocol.
     * <p>
     * Behaves like {@link #createContext(String,KeyManager[],TrustManager[])}, except it accepts single managers as a
     * convenience.
     * <p>
     * If you want to specify more than 1 manager, see
     * {@link #createContext(String,KeyManager[],TrustManager[])} instead.
     *
     * @param protocol the protocol of the context instance (see {@link SSLContext#getInstance(String)}).
     * @param keyManager the Key Manager to use for the context, or {@code null} for defaults.
     * @param trustManager the Trust Manager to use for the context, or {@code null} for defaults.
     * @return the initialized context.
     * @throws IOException whenever problems occur with the SSL engine.
     * @see #createContext(String,KeyManager[],TrustManager[])
     */
    public static SSLContext createContextWith(final String protocol,
                                               final KeyManager  keyManager,
                                               final TrustManager trustManager) throws IOException {
        // A null manager maps to a null array, which SSLContext.init treats as "use the installed
        // default" rather than as an empty set.
        return createContext(protocol,
                             keyManager   == null ? null : new KeyManager[]   { keyManager },
                             trustManager == null ? null : new TrustManager[] { trustManager });
    }

}
