/*
 * Resolves a charset by name, falling back to the platform default when the name is null.
 */
package netutil;

import java.nio.charset.Charset;

public abstract class CharsetUtil {

    public static Charset charsetFor(final String charsetName) {
        return charsetName == null ? Charset.defaultCharset() : Charset.forName(charsetName);
    }

}
