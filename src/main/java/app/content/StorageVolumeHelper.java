/*
 * Returns the storage volume containing a file, or null when no volume holds it.
 */
package app.content;

import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

public abstract class StorageVolumeHelper {
  public static StorageVolume getStorageVolume(StorageManager storageManager, File file) {
    return storageManager.getStorageVolume(file);
  }
}
