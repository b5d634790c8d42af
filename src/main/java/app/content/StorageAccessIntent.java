/*
 * Builds the platform intent that requests access to the named directory on a storage volume.
 */
package app.content;

import android.content.Intent;
import android.os.storage.StorageVolume;

public abstract class StorageAccessIntent {
    public static Intent createAccessIntent(StorageVolume volume, String dir) {
        return volume.createAccessIntent(dir);
    }
}
