package netutil;

import java.security.cert.X509Certificate;

/**
 * A collection of essentially constants
 */
public abstract class EmptyArrays {

    /** An empty array of strings. */
    public static final String[] EMPTY_STRINGS = new String[0];
    /** An empty array of bytes. */
    public static final byte[] EMPTY_BYTES = new byte[0];
    /** An empty array of certificates. */
    public static final X509Certificate[] EMPTY_CERTIFICATES = new X509Certificate[0];

}
