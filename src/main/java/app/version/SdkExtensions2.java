/*
 * Static pass-through to Android's SdkExtensions.getExtensionVersion for the given extension id.
 */
package app.version;

import android.os.ext.SdkExtensions;

public abstract class SdkExtensions2 {

    public static int getExtensionVersion(int i) {
        return SdkExtensions.getExtensionVersion(i);
    }
}
