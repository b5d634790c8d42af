/*
 * Application-wide hub kept as a static singleton set in onCreate; its static getters lazily build
 * shared helpers on that instance. It tracks storage grants with two structures: a map from path
 * prefix to tree URI, and a first-in-first-out queue of paths waiting on a system access result.
 * requestStorageAccess, bindPendingUri, clearPendingPath and deleteTreeFile share these. Service
 * traffic goes through a Messenger obtained when the bound service connects. The class also holds
 * a 25-entry reference-counted thumbnail cache and per-task reader instances, and its memory-trim
 * callbacks release them.
 */
package app.content;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.collection.SparseArrayCompat;
import androidx.core.text.TextUtilsCompat;

import app.actions.CacheSettings;
import app.base.BaseApplication;
import app.bitmap.ImageSource;
import app.bitmap.RecyclingBitmapDrawable;
import app.bitmap.RefCountedBitmap;
import app.comics.ComicDatabase;
import app.comics.SafFile;
import app.comics.UriUtils;
import app.media.FileNameParser;
import app.media.UriFiles;
import app.media.UsbStorageMonitor;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.imaging.MediaUtils;
import com.galdenor.cdisplay.reader.PagedDocumentController;
import com.galdenor.cdisplay.reader.AbstractReaderActivity;
import com.galdenor.cdisplay.reader.ReaderInstance;
import com.galdenor.cdisplay.service.Main;
import com.galdenor.cdisplay.settings.AppSettings;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;

public abstract class CDisplayApp extends BaseApplication {
    /**
     * Sets the Messenger when the service connects and clears it when the connection is lost.
     * sendToService checks this field, so messages sent before binding completes or after a
     * disconnect are skipped without error.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            serviceMessenger = new Messenger(serviceBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceMessenger = null;
        }
    };
    public HashSet openKeys = new HashSet();
    private Messenger serviceMessenger;
    private androidx.collection.LruCache thumbnailCache;
    private TaskHost taskHost;
    private static CDisplayApp instance;
    private SparseArrayCompat readerCache;

    /**
     * Filled on the first getNotificationChannelId call and returned unchanged on every later
     * call.
     */
    private static String channelId;

    /**
     * Queues a path whose tree grant is being requested. bindPendingUri or clearPendingPath later
     * polls the queue, oldest first, to pair a result with that path. Does nothing before onCreate
     * has set the instance.
     */
    public static void addPendingPath(String path) {
        CDisplayApp app = getInstance();
        if (app != null) {
            if (app.pendingPaths == null) {
                app.pendingPaths = new LinkedList();
            }
            app.pendingPaths.add(path);
        }
    }

    private SelectionState selectionState = null;
    private MediaTaskQueue mediaTaskQueue = null;
    private FragmentNavigator fragmentNavigator = null;
    /**
     * A key with a null value marks a path known to need a grant. hasTreeUri still reports that
     * key as present, while requestStorageAccess treats it as not yet granted.
     */
    private HashMap treeUriByPath = null;
    private Queue pendingPaths = null;
    /**
     * Created on first use by postMessage or postErrorToast and shared by both, so their runnables
     * run on the main thread in posting order.
     */
    private Handler mainHandler = null;
    private boolean rtlLayout = false;
    /**
     * Guards isRtlLayout so the direction is worked out only once per process.
     */
    private boolean rtlChecked = false;

    /**
     * Builds the navigator on first call. Like the other static getters without a null check, it
     * dereferences the singleton, so it must not run before onCreate.
     */
    public static FragmentNavigator getFragmentNavigator() {
        CDisplayApp app = CDisplayApp.getInstance();
        if (app.fragmentNavigator == null) {
            app.fragmentNavigator = new FragmentNavigator();
        }
        return app.fragmentNavigator;
    }

    public static void showMessage(CDisplayApp app, String text) {
        showToastText(app, text);
    }

    private androidx.collection.LruCache getThumbnailCache() {
        if (this.thumbnailCache == null) {
            // The limit of 25 counts entries: sizeOf is not overridden, so each entry weighs one.
            this.thumbnailCache = new androidx.collection.LruCache(25) {
                protected void recycleEvicted(boolean evicted, String key, ImageSource oldValue, ImageSource newValue) {
                    ImageSource valueToDispose = oldValue;
                    if (valueToDispose != null) {
                        valueToDispose.release();
                    }
                }

                @Override
                protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
                    recycleEvicted(evicted, (String) key, (ImageSource) oldValue, (ImageSource) newValue);
                }
            };
        }
        return this.thumbnailCache;
    }

    public static TaskHost getTaskHost() {
        CDisplayApp app = CDisplayApp.getInstance();
        if (app.taskHost == null) {
            app.taskHost = new TaskHost();
        }
        return app.taskHost;
    }

    public static String getNotificationChannelId(Context con) {
        // The channel is created only on the first call on API 26 and later. If the notification
        // manager is missing then, the id stays cached and no later call retries creation.
        if (channelId == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelId = "com.galdenor.cdisplay.free.service";
                NotificationChannel channel = new NotificationChannel(
                        channelId, "CDisplayEx BackGround Service",
                        NotificationManager.IMPORTANCE_NONE);
                NotificationChannelHelper.setChannelLightColor(channel, Color.BLUE);
                NotificationChannelUtils.applyLockscreenVisibility(channel, 0);
                NotificationManager manager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.createNotificationChannel(channel);
                }
            } else {
                // Below API 26 no channel exists, and the cached id is left empty.
                channelId = "";
            }
        }
        return channelId;
    }

    public static MediaTaskQueue getMediaTaskQueue() {
        CDisplayApp app = CDisplayApp.getInstance();
        if (app.mediaTaskQueue == null) {
            app.mediaTaskQueue = new MediaTaskQueue();
        }
        return app.mediaTaskQueue;
    }

    public static CDisplayApp getInstance() {
        return instance;
    }

    /**
     * Returns a raw descriptor that the caller now owns and must close, or -1 when
     * openUriDescriptor could not open the URI.
     */
    public static int detachUriFd(Uri uri) {
        ParcelFileDescriptor fd = CDisplayApp.openUriDescriptor(uri);
        return fd == null ? -1 : fd.detachFd();
    }

    public static void showToastResource(CDisplayApp app, int resourceId) {
        showToastResource2(app, resourceId);
    }

    /**
     * Pairs the result of an access request with the oldest queued path. Results must come back in
     * the order the requests were queued, or a grant is stored under the wrong path. With no
     * queue, or an empty one, the map is left unchanged.
     */
    public static void bindPendingUri(Uri treeUri) {
        CDisplayApp app = CDisplayApp.getInstance();
        if (app == null) {
            return;
        }
        if (app.pendingPaths == null) {
            return;
        }
        String path = (String) app.pendingPaths.poll();
        if (path == null) {
            return;
        }
        if (app.treeUriByPath == null) {
            app.treeUriByPath = new HashMap();
        }
        app.treeUriByPath.put(path, treeUri);
    }

    /**
     * Passing a null treeUri stores a null marker under the path; the key is not removed.
     */
    public static void putTreeUri(String path, Uri treeUri) {
        CDisplayApp app = CDisplayApp.getInstance();
        if (app == null) {
            return;
        }
        if (app.treeUriByPath == null) {
            app.treeUriByPath = new HashMap();
        }
        app.treeUriByPath.put(path, treeUri);
    }

    /**
     * Hands the text to a FileLoadTask posted on the main-thread handler, so it is safe to call
     * from worker threads and from the service send helpers.
     */
    public static void postMessage(String msg) {
        CDisplayApp app = CDisplayApp.getInstance();
        if (app == null) {
            return;
        }
        if (app.mainHandler == null) {
            app.mainHandler = new Handler(app.getMainLooper());
        }
        app.mainHandler.post(new FileLoadTask(app, msg));
    }

    /**
     * Returns false only after it has queued the matching path and either launched a system access
     * request or shown the explanation dialog; every other outcome returns true. Only the first
     * key that prefixes the target path, in map iteration order, is handled, because every branch
     * inside the loop returns. With no map, no grant has ever been registered and nothing is
     * asked.
     */
    public static boolean requestStorageAccess(File target, Activity activity) {
        CDisplayApp app = CDisplayApp.getInstance();
        if (app == null || app.treeUriByPath == null) {
            return true;
        }
        String targetPath = target.getPath();
        for (String sourcePath : (Set<String>) app.treeUriByPath.keySet()) {
            if (sourcePath == null || !targetPath.startsWith(sourcePath)) {
                continue;
            }
            Uri treeUri = (Uri) app.treeUriByPath.get(sourcePath);
            if (treeUri != null) {
                return true;
            }
            int version = Build.VERSION.SDK_INT;
            // API 24 through P uses the per-volume access intent. Later versions fall through to
            // the tree-URI route below.
            if (version >= 24 && version <= Build.VERSION_CODES.P) {
                StorageManager manager = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
                if (manager == null) {
                    return true;
                }
                StorageVolume volume = StorageVolumeHelper.getStorageVolume(manager, target);
                if (volume == null) {
                    return true;
                }
                Intent intent = StorageAccessIntent.createAccessIntent(volume, null);
                if (intent == null) {
                    return true;
                }
                // Queued before the launch so that the result handler can pair the returned grant
                // with this path.
                addPendingPath(sourcePath);
                try {
                    activity.startActivityForResult(intent, 12873);
                    return false;
                } catch (ActivityNotFoundException ex) {
                    return true;
                }
            }
            // Example: "/storage/ABCD-1234" splits into "", "storage" and "ABCD-1234", giving a
            // tree URI for the volume root "ABCD-1234:" on the external-storage documents
            // provider. A deeper path yields more than three parts and skips this route.
            String[] parts = sourcePath.split("/");
            if (parts.length == 3 && "storage".equals(parts[1])) {
                String repeated = parts[2] + ':';
                Uri rootUri = new Uri.Builder().scheme("content")
                        .authority("com.android.externalstorage.documents")
                        .appendPath("tree")
                        .appendPath(repeated).build();
                try {
                    // Throws when no persistable grant was offered for this root. In that case the
                    // dialog below asks the user to pick the tree; on success the root is recorded
                    // and no UI appears.
                    app.getContentResolver().takePersistableUriPermission(rootUri, 3);
                    CDisplayApp.putTreeUri(sourcePath, rootUri);
                    return true;
                } catch (Throwable ex) {
                    UriUtils.setup(activity);
                    // Wrapping the activity applies the app theme to the dialog.
                    ContextThemeWrapper wrapper = new ContextThemeWrapper(activity, R.style.AppTheme);
                    AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
                    builder.setTitle(R.string.attention)
                            .setMessage(R.string.volumeRemovableAccess)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    request.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    request.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    request.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                                    request.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                    // EXTRA_INITIAL_URI exists only from API 26, so older pickers
                                    // open at their default location.
                                    if (Build.VERSION.SDK_INT >= 26) {
                                        request.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                                                DocumentsContract.buildDocumentUriUsingTree(rootUri,
                                                        DocumentsContract.getTreeDocumentId(rootUri)));
                                    }
                                    try {
                                        CDisplayApp.addPendingPath(sourcePath);
                                        activity.startActivityForResult(request, 12873);
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }).setNegativeButton(R.string.cancel, null);
                    builder.show();
                    return false;
                }
            }
            // A matching path that is not a top-level /storage volume, on a version after P, gets
            // no request.
            return true;
        }
        return true;
    }

    public static SelectionState getSelectionState() {
        CDisplayApp app = CDisplayApp.getInstance();
        if (app.selectionState == null) {
            app.selectionState = new SelectionState();
        }
        return app.selectionState;
    }

    /**
     * Opens a read-only descriptor by one of three routes chosen by URI kind: file, media, or any
     * other content URI. Every route returns null on failure instead of throwing.
     */
    public static ParcelFileDescriptor openUriDescriptor(Uri uri) {
        if (UriUtils.isFileUri(uri)) {
            try {
                return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Throwable unused) {
                return null;
            }
        }
        if (UriUtils.isMediaUri(uri)) {
            try {
                ParcelFileDescriptor result;
                File accessPath;
                // Without direct file access, the media URI is turned into a tree document URI and
                // opened through the resolver. With access, it is resolved to a real file and
                // opened directly.
                if (!UriUtils.hasFileAccess()) {
                    Uri treeUri = SafFile.buildTreeDocumentUri(uri);
                    result = CDisplayApp.getInstance().getContentResolver().openFileDescriptor(treeUri, "r");
                    return result;
                }
                CDisplayApp app = CDisplayApp.getInstance();
                try {
                    accessPath = SafFile.resolveToFile(app, uri, null);
                    if (accessPath != null) {
                        result = ParcelFileDescriptor.open(accessPath, ParcelFileDescriptor.MODE_READ_ONLY);
                    } else {
                        result = null;
                    }
                } catch (Throwable ex) {
                    result = null;
                }

                return result;
            } catch (Throwable e) {
                return null;
            }
        } else {
            try {
                ContentResolver resolver = CDisplayApp.getInstance().getContentResolver();
                ParcelFileDescriptor result = resolver.openFileDescriptor(uri, "r");
                return result;
            } catch (Throwable e) {
                return null;
            }
        }
    }

    private static void showToastResource2(CDisplayApp app, int resourceId) {
        Toast.makeText(app, resourceId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles a request that produced no grant: it pops the oldest path and stores a null marker,
     * so requestStorageAccess asks again next time. With an empty queue the polled value is null,
     * and a null key is stored.
     */
    public static void clearPendingPath() {
        CDisplayApp app = CDisplayApp.getInstance();
        if (app == null) {
            return;
        }
        if (app.pendingPaths == null) {
            return;
        }
        String path = (String) app.pendingPaths.poll();
        CDisplayApp.putTreeUri(path, null);
    }

    /**
     * Rasterises a drawable resource into a new ARGB_8888 bitmap of the given size, using the
     * application when no context is passed. Any failure yields null; an out-of-memory failure
     * also posts a toast through the main-thread handler.
     */
    private Bitmap renderDrawable(Context ctx, int resourceId, int width, int height) {
        Bitmap result = null;

        if (ctx == null) {
            ctx = this;
        }

        Drawable drawable = AppCompatResources.getDrawable(ctx, resourceId);

        try {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        } catch (Throwable error) {
            if (error instanceof OutOfMemoryError) {
                postErrorToast(R.string.error_message_out_of_memory);
            }

            result = null;
        }

        return result;
    }

    /**
     * Cached after the first call, so later locale changes are not reflected. Below API 33, a
     * stored language label, if present, takes the place of the default locale.
     */
    public static boolean isRtlLayout() {
        CDisplayApp app = CDisplayApp.getInstance();
        if (!app.rtlChecked) {
            Locale locale;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // On older versions, try to get locale from CacheSettings
                String lang = CacheSettings.getLabel(app);
                locale = (lang != null) ? new Locale(lang) : Locale.getDefault();
            } else {
                locale = Locale.getDefault();
            }
            app.rtlLayout = TextUtilsCompat.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
            app.rtlChecked = true;
        }
        return app.rtlLayout;
    }

    public static void clearTreeUris() {
        CDisplayApp app = CDisplayApp.getInstance();
        if (app == null) {
            return;
        }
        if (app.treeUriByPath == null) {
            return;
        }
        app.treeUriByPath.clear();
    }

    private static void showToastText(CDisplayApp app, String text) {
        Toast.makeText(app, text != null ? text : "Error", Toast.LENGTH_LONG).show();
    }

    /**
     * Exact-key test, so a path holding only a null marker still returns true.
     */
    public static boolean hasTreeUri(String path) {
        CDisplayApp app = CDisplayApp.getInstance();
        if (app == null) {
            return false;
        }
        if (app.treeUriByPath == null) {
            return false;
        }
        return app.treeUriByPath.containsKey(path);
    }

    /**
     * Deletes a file through its document-tree grant and returns false whenever any step is
     * missing. The do-while(false) works as a block that each failed check leaves with break.
     */
    public static boolean deleteTreeFile(File target) {
        CDisplayApp app = CDisplayApp.getInstance();

        do {
            if (app == null) {
                break;
            }
            if (app.treeUriByPath == null) {
                break;
            }
            String targetPath = target.getPath();

            String sourcePath = null;
            Iterator iterator = app.treeUriByPath.keySet().iterator();
            while (iterator.hasNext()) {
                String next = (String) iterator.next();
                if (next != null) {
                    if (targetPath.startsWith(next)) {
                        sourcePath = next;
                        break;
                    }
                }
            }
            if (sourcePath == null) {
                break;
            }
            Uri treeUri = (Uri) app.treeUriByPath.get(sourcePath);
            if (treeUri == null) {
                break;
            }
            List<String> segments = treeUri.getPathSegments();
            // Only a tree URI whose path is exactly tree/<root id> can be extended into a document
            // id.
            if (segments.size() != 2) {
                break;
            }
            if (!"tree".equals(segments.get(0))) {
                break;
            }
            // Example: source "/storage/ABCD-1234" with segments tree and "ABCD-1234:", and target
            // "/storage/ABCD-1234/comics/a.cbz". Dropping the source and its slash leaves
            // "comics/a.cbz", so the document id is "ABCD-1234:comics/a.cbz".
            String documentId = segments.get(1) + targetPath.substring(sourcePath.length() + 1);
            try {
                Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
                return DocumentsContract.deleteDocument(app.getContentResolver(), docUri);
            } catch (Exception ex) {
                // A failed delete replaces the grant with a null marker, so the next
                // requestStorageAccess for this path asks for access again.
                CDisplayApp.putTreeUri(sourcePath, null);
            }
        } while (false);

        return false;
    }

    /**
     * Can be called from any thread; the toast is shown by a ShowToastRunnable on the main looper.
     */
    public static void postErrorToast(int resourceId) {
        CDisplayApp app = CDisplayApp.getInstance();
        if (app.mainHandler == null) {
            app.mainHandler = new Handler(app.getMainLooper());
        }
        app.mainHandler.post(new ShowToastRunnable(app, resourceId));
    }

    /**
     * Sends what code 6 with no arguments. Like every send helper here, it reports a
     * RemoteException as a main-thread message instead of throwing.
     */
    public void sendFlushRequest() {
        try {
            CDisplayApp app = CDisplayApp.getInstance();
            Message request = Message.obtain(null, 6, 0, 0, null);
            app.sendToService(request);
        } catch (RemoteException e) {
            CDisplayApp.postMessage(e.getLocalizedMessage());
        }
    }

    /**
     * getExternalFilesDir returns null when external storage is unavailable, so the app cache
     * directory is the fallback. The mkdir result is not checked.
     */
    public File getTempDir() {
        File temp = this.getExternalFilesDir(".temp");
        if (temp == null) {
            temp = new File(this.getCacheDir(), ".temp");
        }
        if (!temp.exists()) {
            temp.mkdir();
        }

        return temp;
    }

    /**
     * The send helpers build a Message with a what code and an optional arg1 or obj, then route it
     * through here.
     */
    public void sendToService(Message request) throws RemoteException {
        if (this.serviceMessenger != null) {
            this.serviceMessenger.send(request);
        }
    }

    /**
     * Removal triggers entryRemoved, which releases the cache's reference to the thumbnail.
     */
    public void evictThumbnail(String path) {
        this.getThumbnailCache().remove(path);
    }

    public void unbindFromService() {
        this.unbindService(this.serviceConnection);
    }

    public void sendUri(Uri uri) {
        try {
            CDisplayApp app = CDisplayApp.getInstance();
            Message request = Message.obtain(null, 7, 0, 0, uri);
            app.sendToService(request);
        } catch (RemoteException e) {
            CDisplayApp.postMessage(e.getLocalizedMessage());
        }
    }

    /**
     * The long is cast to int for arg1, so only its low 32 bits reach the service.
     */
    public void sendLongMessage(long message) {
        try {
            CDisplayApp app = CDisplayApp.getInstance();
            Message request = Message.obtain(null, 3, (int) message, 0, null);
            app.sendToService(request);
        } catch (RemoteException e) {
            CDisplayApp.postMessage(e.getLocalizedMessage());
        }
    }

    /**
     * Unlike the other senders, this one uses this instance rather than the singleton.
     */
    public void sendRequest(ComicDatabase.Location location) {
        try {
            Message request = Message.obtain(null, 1, 0, 0, location);
            this.sendToService(request);
        } catch (RemoteException e) {
            CDisplayApp.postMessage(e.getLocalizedMessage());
        }
    }

    /**
     * Returns the cached source without retaining it. A null path returns null before reaching the
     * cache, whose get rejects null keys.
     */
    public ImageSource getCachedThumbnail(String path) {
        ImageSource thumbnail = null;
        if (path != null) {
            thumbnail = (ImageSource) this.getThumbnailCache().get(path);
        }
        return thumbnail;
    }

    public RecyclingBitmapDrawable getThumbnailDrawable(Context context, int resourceId, int width, int height) {
        String resourceKey = String.format(Locale.US, "res://%d"+":"+"%d"+":"+"%d", resourceId, width, height);
        ImageSource thumbnail = this.getCachedThumbnail(resourceKey);

        if (thumbnail == null) {
            Bitmap rendered = this.renderDrawable(context, resourceId, width, height);

            if (rendered == null) {
                return null;
            } else {
                thumbnail = new RefCountedBitmap(rendered);
                this.cacheThumbnail(resourceKey, thumbnail);
            }
        }

        return new RecyclingBitmapDrawable(thumbnail);
    }

    /**
     * Takes one reference for the cache before storing, and entryRemoved releases it when the
     * entry leaves. Putting under an existing key releases the value it replaces.
     */
    public void cacheThumbnail(String path, ImageSource bitmapDrawable) {
        bitmapDrawable.retain();
        this.getThumbnailCache().put(path, bitmapDrawable);
    }

    public void clearThumbnailCache() {
        if (this.thumbnailCache != null) {
            // evictAll releases every entry through entryRemoved. The null field makes the next
            // access build a fresh cache.
            this.thumbnailCache.evictAll();
            this.thumbnailCache = null;
        }
    }

    /**
     * Starts from the configured download folder. If the base URI has at least two segments, the
     * second-to-last names a subfolder that is reused or created. The file name is name, or else
     * the last segment with ".cbz" added when it has no dot. Example: segments ending "Series",
     * "issue1" with a null name give Series/issue1.cbz. A null folder returns null.
     */
    public Uri resolveDocumentUri(Uri baseUri, String name) {
        Uri parentUri = AppSettings.getDownloadFolder(this);
        List<String> paths = baseUri.getPathSegments();
        if (paths != null) {
            if (paths.size() > 1) {
                parentUri = UriFiles.getOrCreateDirectory(this, parentUri, paths.get(paths.size() - 2));
            }
        }
        if (parentUri != null) {
            if (name != null) {
                return UriFiles.createFile(this, parentUri, name);
            }
            String fileName = paths.get(paths.size() - 1);
            if (fileName.lastIndexOf('.') == -1) {
                fileName = fileName + ".cbz";
            }
            return UriFiles.createFile(this, parentUri, fileName);
        }
        return null;
    }

    public void sendCloseRequest() {
        try {
            CDisplayApp app = CDisplayApp.getInstance();
            Message request = Message.obtain(null, 5, 0, 0, null);
            app.sendToService(request);
        } catch (RemoteException e) {
            CDisplayApp.postMessage(e.getLocalizedMessage());
        }
    }

    /**
     * The service is started as well as bound, so it keeps running after unbinding. startService
     * can throw IllegalStateException when a background start is not allowed; the bind is then
     * skipped too.
     */
    public void startBackgroundService() {
        try {
            this.startService(new Intent(this, Main.class));
            this.bindService(new Intent(this, Main.class),
                    this.serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (IllegalStateException e) {
            // Ignore
        }
    }

    /**
     * Clears the file-name pool, the thumbnails, the task host queues and the database queue. The
     * aggressive flag only decides the navigator cache, which is cleared on non-aggressive trims
     * alone.
     */
    public void trimCaches(boolean aggressive) {
        FileNameParser.clearPool();
        this.clearThumbnailCache();

        if (this.taskHost != null) {
            this.taskHost.clearQueues();
        }

        ComicDatabase context = ComicDatabase.getInstance(this);
        if (context != null) {
            context.clearQueue();
        }

        if (this.fragmentNavigator != null) {
            if (!aggressive) {
                this.fragmentNavigator.clearCache();
            }
        }
    }

    public void sendPositionUpdate(long message) {
        try {
            CDisplayApp app = CDisplayApp.getInstance();
            Message request = Message.obtain(null, 2, (int) message, 0, null);
            app.sendToService(request);
        } catch (RemoteException e) {
            CDisplayApp.postMessage(e.getLocalizedMessage());
        }
    }

    /**
     * The key is the task id that getReaderFor used. Closing destroys the reader, drops it from
     * the cache and deletes its reader/<id> folder under the cache directory.
     */
    public void closeReader(int closeMessage) {
        if (this.readerCache == null) {
            return;
        }
        PagedDocumentController instance = (ReaderInstance) this.readerCache.get(closeMessage);
        if (instance != null) {
            instance.destroy();
            this.readerCache.remove(closeMessage);
            MediaUtils.deleteRecursively(this.getCacheDir().getPath() + "/reader/" + Integer.toString(closeMessage), true);
        }
    }

    /**
     * Keeps one reader per task id. It is created on the first request and shared by every reader
     * activity in that task until closeReader.
     */
    public ReaderInstance getReaderFor(AbstractReaderActivity activity) {
        if (this.readerCache == null) {
            this.readerCache = new SparseArrayCompat();
        }
        ReaderInstance instance = (ReaderInstance) this.readerCache.get(activity.getTaskId());
        if (instance == null) {
            instance = new ReaderInstance(activity);
            this.readerCache.put(activity.getTaskId(), instance);
        }
        return instance;
    }

    /**
     * Sets the singleton first, because the static helpers called next and later read it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        CDisplayApp.instance = this;
        UriUtils.setup(this);
        MediaUtils.initNative(this);
        AppSettings.initDefaults(this);

        // Empties the reader cache folder and the temp folder at startup, so files from an earlier
        // process do not accumulate.
        MediaUtils.deleteRecursively(this.getCacheDir().getPath() + "/reader", false);
        MediaUtils.deleteRecursively(this.getTempDir().getPath(), false);

        try {
            // System properties read by the jcifs SMB client. They set 5000 ms response and socket
            // timeouts; the try is there because setProperty can throw a SecurityException.
            System.setProperty("jcifs.smb.client.disablePlainTextPasswords", "false");
            System.setProperty("jcifs.smb.client.domain", "");
            System.setProperty("jcifs.smb.client.responseTimeout", "5000");
            System.setProperty("jcifs.smb.client.soTimeout", "5000");
        } catch (Throwable ignore) {
        }

        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 30) {
            new UsbStorageMonitor(this);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        this.trimCaches(true);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        this.unbindFromService();
    }

    @Override
    public void onTrimMemory(int level) {
        // Moderate running pressure and background moderate pressure drop only thumbnails. UI
        // hidden and background trims are non-aggressive; low, critical and complete trims are
        // aggressive. Other levels do nothing here.
        switch (level) {
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                this.clearThumbnailCache();
                break;
            case android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
            case android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND: {
                this.trimCaches(false);
                break;
            }
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL: {
                this.trimCaches(true);
                break;
            }
            case android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE: {
                this.clearThumbnailCache();
                break;
            }
        }

        super.onTrimMemory(level);
    }
}
