/*
 * Returns the SDK extension version for the fixed id passed to getExtensionVersion, or 0 below API
 * level 30. The lookup sits in a nested singleton so SdkExtensions is only reached after the level
 * check passes.
 */
package app.version;

import android.os.Build;

public final class ExtensionVersion {
    public static final ExtensionVersion INSTANCE = new ExtensionVersion();

    private ExtensionVersion() {
    }

    public final int getVersion() {
        return Build.VERSION.SDK_INT >= 30 ? AdServicesHolder.INSTANCE.getAdServicesVersion() : 0;
    }

    private static final class AdServicesHolder {
        public static final AdServicesHolder INSTANCE = new AdServicesHolder();

        public final int getAdServicesVersion() {
            return SdkExtensions2.getExtensionVersion(1000000);
        }
    }
}
