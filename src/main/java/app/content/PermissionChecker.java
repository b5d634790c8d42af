/*
 * Returns the splash activity's grant result code for the named permission.
 */
package app.content;

import com.galdenor.cdisplay.SplashActivity;

public abstract class PermissionChecker {
    public static int checkPermission(SplashActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }
}
