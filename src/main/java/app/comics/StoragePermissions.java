/*
 * Asks Android whether the app has all-files access on the storage volume that holds directory.
 */
package app.comics;

import android.os.Environment;

import java.io.File;

public abstract class StoragePermissions {
  public static boolean hasAllFilesAccess(File directory) {
    return Environment.isExternalStorageManager(directory);
  }
}
