/*
 * Enumerates the device's storage volumes through reflection on StorageManager and StorageVolume,
 * wraps each one as a Volume, and answers path and URI questions against that list. A static block
 * looks up the reflective handles once, and ReflectedVolume invokes them on every call.
 * listVolumes feeds resolveVolumePath, findVolumeForPath and getMountedVolumes, and falls back to
 * a single InternalVolume when reflection yields nothing. An instance is also a BroadcastReceiver:
 * startWatching registers it, getMountedVolumes caches the mounted subset, and any received media
 * broadcast clears that cache until stopWatching unregisters it. On API 30+ it also listens on
 * LocalBroadcastManager, where UsbStorageMonitor sends its eject and mount intents.
 */
package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import com.galdenor.cdisplay.R;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MediaVolumes extends BroadcastReceiver {

    /**
     * Reflective handles filled once by the static block. A lookup that throws ends the block, so
     * that handle and every one assigned after it stay null; ReflectedVolume catches the resulting
     * exceptions and returns its fallback value.
     */
    private static Method getVolumeListMethod;
    private static Method volumeStateMethod;
    private static Field  mPathField;
    private static Method getPathMethod;
    private static Method getDescriptionMethod;
    private static Method isRemovableMethod;
    private static Method isEmulatedMethod;
    private static Method getUuidMethod;
    private static Method getStateMethod;

    static {
        try {
            // The API 30+ signature takes two ints, and listVolumes invokes it with two arguments
            // under the same version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getVolumeListMethod = StorageManager.class.getMethod("getVolumeList", new Class[] { int.class, int.class });
            } else {
                getVolumeListMethod = StorageManager.class.getMethod("getVolumeList");
            }
            volumeStateMethod = StorageManager.class.getMethod("getVolumeState", new Class[] { String.class });
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            // On API 30+ only mPathField is set and getPathMethod stays null, so
            // ReflectedVolume.getPath2 and getDirectory branch on this same check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30+ the volume directory is read from the private mPath field
                mPathField = storageVolumeClazz.getDeclaredField("mPath");
                mPathField.setAccessible(true);
            } else {
                getPathMethod = storageVolumeClazz.getMethod("getPath");
            }
            getDescriptionMethod = storageVolumeClazz.getMethod("getDescription", Context.class);
            isRemovableMethod = storageVolumeClazz.getMethod("isRemovable");
            isEmulatedMethod = storageVolumeClazz.getMethod("isEmulated");
            getUuidMethod = storageVolumeClazz.getMethod("getUuid");
            getStateMethod = storageVolumeClazz.getMethod("getState");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * volumeId must be non-null because the switch dereferences it. "primary" and "home" map to
     * fixed directories without any volume list. Any other id is matched against each volume's
     * UUID, loading the list only when the caller passed null. If nothing matches, the id is
     * appended to "/storage/", so "1234-ABCD" gives "/storage/1234-ABCD".
     */
    public static String resolveVolumePath(Context context, String volumeId, List volumeList) {
        switch (volumeId) {
            case "primary":
                return android.os.Environment.getExternalStorageDirectory().getPath();
            case "home":
                return android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_DOCUMENTS).getPath();
        }

        if (volumeList == null) {
            volumeList = listVolumes(context);
        }
        Iterator it = volumeList.iterator();
        while (it.hasNext()) {
            Volume volume = (Volume)it.next();
            if (volumeId.equals(volume.getUuid())) {
                return volume.getPath2();
            }
        }

        // We can't figure out the storage path so we'll do our best to return something meaningful
        return "/storage/" + volumeId;
    }


    /**
     * Never returns an empty list. A null context, a failed reflective call or a null array all
     * leave the list empty, and it is then replaced by one InternalVolume. The catch covers the
     * whole invoke, so a failure adds no volumes at all.
     */
    public static List listVolumes(Context context) {
        List volumeList = new ArrayList();
        if (context != null) {
            StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
            try {
                Object[] storageVolumes;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // getVolumeList(int userId, int flags)
                    storageVolumes = (Object[])getVolumeListMethod.invoke(storageManager, 0, 1024);
                } else {
                    // getVolumeList()
                    storageVolumes = (Object[])getVolumeListMethod.invoke(storageManager);
                }

                if (storageVolumes != null)  {
                    for (Object sv: storageVolumes) {
                        volumeList.add(new ReflectedVolume(sv));
                    }
                }
            }
            catch (Throwable t) {
            }
        }

        if (volumeList.size() == 0) {
            volumeList.add(new InternalVolume());
        }

        return volumeList;
    }


    /**
     * Returns null for a null context or any reflective failure. ReflectedVolume.getState uses it
     * only when getStateMethod is null.
     */
    private static String queryVolumeState(Context context, String path) {
        if (context == null) {
            return null;
        }
        StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        try {
            // getVolumeState(String path)
            return (String)volumeStateMethod.invoke(storageManager, path);
        }
        catch (Exception e) {
            return null;
        }
    }


    /**
     * Matching is a plain string prefix test on getPath2, so the first volume in list order whose
     * path starts the given path wins. Returns null when no volume matches. The list is built
     * fresh only when the caller passes null.
     */
    public static Volume findVolumeForPath(Context context, String path, List givenVolumeList) {
        List volumeList = (givenVolumeList != null) ? givenVolumeList : listVolumes(context);
        Iterator it = volumeList.iterator();
        while (it.hasNext()) {
            Volume volume = (Volume)it.next();
            if (path.startsWith(volume.getPath2())) {
                return volume;
            }
        }
        return null;
    }

    //--------------------------------------------------------------------------

    private List volumeCache = null;

    /**
     * Guards startWatching against registering twice. Only stopWatching resets it.
     */
    private boolean receiverRegistered = false;


    /**
     * Does nothing if already registered. The system receiver and the local receiver both point at
     * this instance, so a broadcast from either source clears the same cache.
     */
    public void startWatching(Context context) {
        if (receiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        // A filter with a data scheme matches only intents whose data URI carries that scheme, so
        // broadcasts without such data are not delivered here.
        filter.addDataScheme("file");
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        context.registerReceiver(this, filter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30+ also listen for eject/mount events sent through the in-app dispatcher
            IntentFilter voldFilter = new IntentFilter();
            voldFilter.addDataScheme("file");
            voldFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            voldFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // On API 30+ UsbStorageMonitor sends ACTION_MEDIA_EJECT and ACTION_MEDIA_MOUNTED
            // through LocalBroadcastManager, and this registration receives them.
            LocalBroadcastManager.getInstance(context).registerReceiver(this, voldFilter);
        }

        this.receiverRegistered = true;
    }


    public boolean isStorageUri(Context context, Uri uri) {
        // Runs before the null check, so even a null URI fills the mounted-volume cache.
        List mountedVolumeList = getMountedVolumes(context);

        if (uri == null || uri.getScheme() == null) {
            return false;
        }

        switch (uri.getScheme()) {

            case "media": {
                // MediaStore media URI
                // "media://{volumeName}/path"
                String volumeName = uri.getAuthority();
                // The authority is the volume name, the same form Volume.getMediaUri builds:
                // "primary" for emulated volumes, otherwise the UUID.
                if ("primary".equals(volumeName)) {
                    // Emulated volumes use "primary" as the authority
                    return true;
                }
                if (volumeName != null) {
                    for (int i = 0; i < mountedVolumeList.size(); i++) {
                        if (volumeName.equals(((Volume)mountedVolumeList.get(i)).getUuid())) {
                            return true;
                        }
                    }
                }
                return false;
            }

            case "file": {
                // Plain old filesystem URI on the default filesystem
                String path = uri.getPath();
                if (path != null) {
                    for (int i = 0; i < mountedVolumeList.size(); i++) {
                        // Same plain prefix test as findVolumeForPath, but only against mounted
                        // volumes.
                        if (path.startsWith(((Volume)mountedVolumeList.get(i)).getPath2())) {
                            return true;
                        }
                    }
                }
                return false;
            }

            case "content": {
                // Only the external storage documents provider is checked against the mounted
                // volumes. Any other authority counts as storage.
                if (!"com.android.externalstorage.documents".equals(uri.getAuthority())) {
                    // Some other provider; treat it as a storage URI.
                    return true;
                }

                // This is the specific Android External Storage provider
                String documentId;
                // getTreeDocumentId throws IllegalArgumentException for a URI that is not a tree
                // URI, and the document id is then read instead.
                try {
                    documentId = android.provider.DocumentsContract.getTreeDocumentId(uri);
                } catch (IllegalArgumentException e) {
                    documentId = android.provider.DocumentsContract.getDocumentId(uri);
                }
                documentId = Uri.decode(documentId);
                // The document id is "volume:relative path". For "primary:Comics/a.cbz" the part
                // before the colon is "primary". An id with no colon is accepted as storage.
                int colon = documentId.indexOf(':');
                if (colon < 0) {
                    return true;
                }

                String volumeName = documentId.substring(0, colon);
                if ("primary".equals(volumeName)) {
                    // Assume URIs with primary: full-paths are on this device
                    return true;
                }

                for (int i = 0; i < mountedVolumeList.size(); i++) {
                    if (volumeName.equals(((Volume)mountedVolumeList.get(i)).getUuid())) {
                        return true;
                    }
                }
                return false;
            }

        }

        return false;
    }


    /**
     * Returns the cache object itself, shared by every caller until a broadcast or stopWatching
     * clears it. Only volumes whose state is mounted or mounted read-only are kept. A null context
     * leaves an empty list cached, which lasts until the next clear.
     */
    public List getMountedVolumes(Context context) {
        synchronized (this) {
            if (this.volumeCache != null) {
                return this.volumeCache;
            }

            volumeCache = new ArrayList();

            if (context != null) {
                List volumeList = listVolumes(context);
                if (volumeList != null) {
                    for (int i = 0; i < volumeList.size(); i++) {
                        Volume volume = (Volume)volumeList.get(i);
                        if (volume != null) {
                            String state = volume.getState(context);
                            if (state != null && (
                                    state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) ||
                                            state.equals(Environment.MEDIA_MOUNTED)
                            )) {
                                volumeCache.add(volumeList.get(i));
                            }
                        }
                    }
                }
            }

            return volumeCache;
        }
    }


    /**
     * The finally block clears the cache and the flag even when unregistering throws, so a later
     * startWatching can register again.
     */
    public void stopWatching(Context context) {
        synchronized (this) {
            if (!this.receiverRegistered) {
                return;
            }
            try {
                context.unregisterReceiver(this);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                }
            } catch (IllegalArgumentException e) {
                // Ignore the error if we're not registered
            } finally {
                this.volumeCache = null; // clear the cache
                this.receiverRegistered = false;
            }
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (this) {
            this.volumeCache = null; // clear the cache
        }
    }


    //--------------------------------------------------------------------------

    public static abstract class Volume {

        public abstract boolean isRemovable();
        public abstract boolean isEmulated();
        public abstract File getDirectory();
        public abstract String getDescription(Context context);
        public abstract String getUuid();
        /**
         * Path string of the volume's directory. ReflectedVolume returns null when its reflective
         * call fails.
         */
        public abstract String getPath2();
        public abstract String getState(Context context);


        /**
         * Emulated volumes get the authority "primary", so the URI matches the first check of
         * isStorageUri's media case.
         */
        public Uri getMediaUri() {
            return new Uri.Builder()
                    .scheme("media")
                    .authority(isEmulated() ? "primary" : getUuid())
                    .build();
        }


        public long getFreeSpace2() {
            File fileDir = getDirectory();
            // Reads free space from the directory returned by getDirectory.
            return fileDir.getFreeSpace();
        }

        public int getIconRes() {
            // drawable resource ids: removable volume / internal volume
            return (this.isRemovable()) ? R.drawable.ic_volume_removable : R.drawable.ic_volume_internal;
        }

    }


    //--------------------------------------------------------------------------

    public static class ReflectedVolume extends Volume {
        /**
         * The hidden StorageVolume instance. It is reached only through the static reflective
         * handles.
         */
        private Object storageVolume;

        /**
         * Private constructor: only listVolumes creates these, one per element returned by
         * getVolumeList.
         */
        private ReflectedVolume(Object storageVolume) {
            this.storageVolume = storageVolume;
        }

        public String getDescription(Context context) {
            try {
                // getDescription(Context context)
                return (String)getDescriptionMethod.invoke(storageVolume, context);
            }
            catch (Exception e) {
                return null;
            }
        }

        public String getUuid() {
            try {
                return (String)getUuidMethod.invoke(storageVolume);
            }
            catch (Exception e) {
                return null;
            }
        }

        /**
         * On API 30+ the path comes from the File in mPath via getDirectory; before that it comes
         * from getPath. Any failure returns null.
         */
        public String getPath2() {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // path taken from the mPath field
                    return getDirectory().getPath();
                }
                else {
                    // getPath()
                    return (String)getPathMethod.invoke(storageVolume);
                }
            }
            catch (Exception e) {
                return null;
            }
        }

        public boolean isRemovable() {
            try {
                // isRemovable()
                return (boolean)isRemovableMethod.invoke(storageVolume);
            }
            catch (Exception e) {
                return false;
            }
        }

        /**
         * Before API 30 this builds the File from getPath2. On API 30+ getPath2 reads this method
         * instead. Both branch on the same version check, so the two methods never call each other
         * in a loop.
         */
        public File getDirectory() {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // mPath field
                    return (File)mPathField.get(storageVolume);
                }
                else {
                    // getDirectory()
                    return new File(getPath2());
                }
            }
            catch (Exception e) {
                return null;
            }
        }

        public boolean isEmulated() {
            try {
                // isEmulated()
                return (boolean)isEmulatedMethod.invoke(storageVolume);
            }
            catch (Exception e) {
                return false;
            }
        }

        /**
         * When the getState handle is missing, it asks StorageManager about this volume's path.
         * Any exception reports MEDIA_MOUNTED, so a volume whose state cannot be read is kept by
         * getMountedVolumes.
         */
        @Override
        public String getState(Context context) {
            try {
                if (getStateMethod == null) {
                    // StorageManager.getVolumeState(String path)
                    return queryVolumeState(context, this.getPath2());
                }
                else {
                    return (String)getStateMethod.invoke(storageVolume);
                }
            }
            catch (Exception e) {
                return Environment.MEDIA_MOUNTED;
            }
        }

    }


    //--------------------------------------------------------------------------

    public static class InternalVolume extends Volume {

        /**
         * Fixed to the primary external storage directory when constructed, and used whenever
         * listVolumes finds no reflected volumes.
         */
        private final File directory;

        public InternalVolume() {
            this.directory = Environment.getExternalStorageDirectory();
        }

        public String getDescription(Context context) {
            return "Internal Storage";
        }

        /**
         * Reporting "primary" makes resolveVolumePath and isStorageUri treat this volume like the
         * primary volume.
         */
        public String getUuid() {
            return "primary";
        }

        public String getPath2() {
            return this.directory.getPath();
        }

        public boolean isRemovable() {
            return false;
        }

        public boolean isEmulated() {
            return false;
        }

        public File getDirectory() {
            return this.directory;
        }

        /**
         * Always reported as mounted, so getMountedVolumes always keeps this volume.
         */
        public String getState(Context context) {
            return Environment.MEDIA_MOUNTED;
        }

    }


}
