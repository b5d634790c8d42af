/*
 * Sets the endpoint identification algorithm on the given SSL parameters.
 */
package netutil;

import javax.net.ssl.SSLParameters;

public abstract class SslParams {

    public static void setIdentificationAlgorithm(final SSLParameters parameters, final String algorithm) {
        parameters.setEndpointIdentificationAlgorithm(algorithm);
    }

}
