package netutil;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A collection that contains a number of useful trust managers.
 */
public abstract class TrustManagers {

    /**
     * Both instances delegate chain checks to the platform trust manager. Only strict also checks
     * validity dates.
     */
    private static final X509TrustManager lenient = new LenientTrustManager(false);
    private static final X509TrustManager strict  = new LenientTrustManager(true);
    /**
     * @return a trust manager which validates certificate chains against the platform's default trust store
     * and rejects expired or not yet valid server certificates.
     */
    public static X509TrustManager getStrict() {
        return strict;
    }

    /**
     * @return a trust manager which validates certificate chains against the platform's default trust store
     * but accepts expired or not yet valid server certificates.
     */
    public static X509TrustManager getLenient() {
        return lenient;
    }

    /**
     * Builds a new factory on every call; the null KeyStore selects the default trust store.
     * Throws when no X509TrustManager exists, so a check fails rather than passes.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            final TrustManagerFactory factory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException("Could not initialize default trust manager", e);
        }
        throw new CertificateException("No default X509 trust manager available");
    }

    /**
     * Validates certificate chains with the platform's default trust manager; when {@code checkValidity}
     * is set, the validity period of every server certificate is checked.
     */
    private static class LenientTrustManager implements X509TrustManager {
        private final boolean checkValidity;

        LenientTrustManager(final boolean checkValidity) {
            this.checkValidity = checkValidity;
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType)
                throws CertificateException {
            platformTrustManager().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType)
                throws CertificateException, CertificateExpiredException, CertificateNotYetValidException {
            platformTrustManager().checkServerTrusted(chain, authType);
            if (checkValidity) {
                // Runs only after the chain is accepted. It checks every certificate in the chain,
                // issuers included, against the current time.
                for (X509Certificate certificate : chain) {
                    certificate.checkValidity();
                }
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An unavailable platform trust manager yields an empty issuer list instead of an
            // exception.
            try {
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return EmptyArrays.EMPTY_CERTIFICATES;
            }
        }
    }
}
