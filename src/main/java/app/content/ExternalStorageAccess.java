/*
 * Reports whether the app holds all-files access to external storage.
 */
package app.content;

public abstract class ExternalStorageAccess {
    public static boolean hasAllFilesAccess() {
        return android.os.Environment.isExternalStorageManager();
    }
}
