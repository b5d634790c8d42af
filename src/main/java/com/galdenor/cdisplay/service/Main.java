package com.galdenor.cdisplay.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.comics.ComicDatabase;
import app.comics.SafFile;
import app.comics.UriUtils;
import app.content.CDisplayApp;

import com.galdenor.cdisplay.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The background service: keeps the library index in step with its locations. It runs in the
 * app's process (CDisplayApp sends it plain objects through a Messenger) and does its work on one
 * worker thread, in the order the requests arrive. While work is queued it runs in the foreground
 * on the channel CDisplayApp.getNotificationChannelId makes.
 *
 * Codes: 1 obj Location, a new location to scan; 2 arg1 id, a location was deleted or reset;
 * 3 arg1 id, clear that location's cached covers; 5 close; 6 flush the database's pending work;
 * 7 obj Uri, a newly granted folder tree. Each start (startService) flushes the database's pending
 * work and rescans the local locations.
 */
public class Main extends Service implements Handler.Callback {
    public static final int MSG_SCAN_LOCATION = 1;
    public static final int MSG_LOCATION_CHANGED = 2;
    public static final int MSG_CLEAR_CACHE = 3;
    public static final int MSG_CLOSE = 5;
    public static final int MSG_FLUSH = 6;
    public static final int MSG_TREE_GRANTED = 7;
    /** Worker-only: rescan every monitored local location. */
    private static final int MSG_RESCAN_ALL = 100;

    /** Sent (local broadcast) after a job changed the library, so open lists can reload. */
    public static final String ACTION_LIBRARY_CHANGED = "com.galdenor.cdisplay.action.LIBRARY_CHANGED";

    private static final int NOTIFICATION_ID = 7301;

    private final Handler incoming = new Handler(Looper.getMainLooper(), this);
    private final Messenger messenger = new Messenger(incoming);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Locations seen so far by id, so a deleted location's folder is still known. Worker only. */
    private final HashMap<Long, ComicDatabase.Location> knownLocations = new HashMap<>();
    private HandlerThread workerThread;
    private Handler worker;
    /** Jobs handed to the worker and not yet finished; main thread only. */
    private int pendingJobs = 0;
    private boolean foreground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        workerThread = new HandlerThread("library-worker", Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        worker = new Handler(workerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean changed = false;
                try {
                    changed = runJob(msg);
                } catch (Throwable e) {
                    CDisplayApp.postMessage(e.getLocalizedMessage());
                }
                final boolean notify = changed;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onJobDone(notify);
                    }
                });
                return true;
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        queueJob(Message.obtain(null, MSG_FLUSH));
        queueJob(Message.obtain(null, MSG_RESCAN_ALL));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        incoming.removeCallbacksAndMessages(null);
        if (worker != null) {
            worker.removeCallbacksAndMessages(null);
        }
        if (workerThread != null) {
            workerThread.quitSafely();
        }
        leaveForeground();
        super.onDestroy();
    }

    /**
     * Messages from CDisplayApp arrive here on the main thread. Close is handled at once; the
     * rest go to the worker.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CLOSE:
                worker.removeCallbacksAndMessages(null);
                pendingJobs = 0;
                leaveForeground();
                stopSelf();
                return true;
            case MSG_SCAN_LOCATION:
            case MSG_LOCATION_CHANGED:
            case MSG_CLEAR_CACHE:
            case MSG_FLUSH:
            case MSG_TREE_GRANTED:
                queueJob(Message.obtain(null, msg.what, msg.arg1, msg.arg2, msg.obj));
                return true;
            default:
                return false;
        }
    }

    private void queueJob(Message job) {
        job.setTarget(worker);
        pendingJobs++;
        enterForeground();
        job.sendToTarget();
    }

    private void onJobDone(boolean changed) {
        if (pendingJobs > 0) {
            pendingJobs--;
        }
        if (changed) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_LIBRARY_CHANGED));
        }
        if (pendingJobs == 0) {
            leaveForeground();
        }
    }

    private void enterForeground() {
        if (foreground) {
            return;
        }
        Notification notification = new NotificationCompat.Builder(this, CDisplayApp.getNotificationChannelId(this))
                .setSmallIcon(R.drawable.ic_service_library)
                .setContentTitle(getString(R.string.service_library_title))
                .setContentText(getString(R.string.service_library_text))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .build();
        try {
            startForeground(NOTIFICATION_ID, notification);
            foreground = true;
        } catch (RuntimeException e) {
            // Not allowed to go foreground now (e.g. started from the background): the work still
            // runs, only without the notification.
        }
    }

    private void leaveForeground() {
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    // ---- worker thread ----

    /** Runs one job; returns true when the library changed. */
    private boolean runJob(Message msg) {
        ComicDatabase database = ComicDatabase.getInstance(this);
        switch (msg.what) {
            case MSG_RESCAN_ALL: {
                boolean changed = false;
                for (ComicDatabase.Location location : loadLocations(database)) {
                    if (location.isEnabled() && location.uri != null && !UriUtils.isNetworkScheme(location.uri)) {
                        changed |= scan(database, location);
                    }
                }
                return changed;
            }
            case MSG_SCAN_LOCATION: {
                ComicDatabase.Location location = (ComicDatabase.Location) msg.obj;
                if (location == null || location.uri == null) {
                    return false;
                }
                knownLocations.put(location.id, location);
                return scan(database, location);
            }
            case MSG_LOCATION_CHANGED: {
                long id = msg.arg1;
                ComicDatabase.Location old = knownLocations.get(id);
                ComicDatabase.Location current = null;
                List<ComicDatabase.Location> locations = loadLocations(database);
                for (ComicDatabase.Location location : locations) {
                    if (location.id == id) {
                        current = location;
                        break;
                    }
                }
                if (current != null) {
                    // Reset: index it again from scratch.
                    return current.isEnabled() && scan(database, current);
                }
                // Deleted: drop its comics, unless another location still covers that folder.
                knownLocations.remove(id);
                if (old == null || old.uri == null) {
                    return false;
                }
                String oldPath = old.uri.toString();
                for (ComicDatabase.Location other : locations) {
                    String otherPath = other.uri != null ? other.uri.toString() : null;
                    if (otherPath != null && (otherPath.startsWith(oldPath) || oldPath.startsWith(otherPath))) {
                        return false;
                    }
                }
                database.deleteComicsUnder(old.uri, false);
                return true;
            }
            case MSG_CLEAR_CACHE: {
                long id = msg.arg1;
                for (ComicDatabase.Location location : loadLocations(database)) {
                    if (location.id == id) {
                        clearCachedCovers(database, location.uri);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                CDisplayApp app = CDisplayApp.getInstance();
                                if (app != null) {
                                    app.clearThumbnailCache();
                                }
                            }
                        });
                        return true;
                    }
                }
                return false;
            }
            case MSG_FLUSH:
                if (database.hasPendingWork()) {
                    database.flushPending();
                    return true;
                }
                return false;
            case MSG_TREE_GRANTED: {
                Uri tree = (Uri) msg.obj;
                if (tree == null) {
                    return false;
                }
                // The locations inside the granted tree can be read now: index them.
                String granted = SafFile.toMediaUri(tree, true).toString();
                boolean changed = false;
                for (ComicDatabase.Location location : loadLocations(database)) {
                    if (location.isEnabled() && location.uri != null && location.uri.toString().startsWith(granted)) {
                        changed |= scan(database, location);
                    }
                }
                return changed;
            }
            default:
                return false;
        }
    }

    private List<ComicDatabase.Location> loadLocations(ComicDatabase database) {
        List<ComicDatabase.Location> locations = new ArrayList<>();
        for (Object item : database.getLocations(false)) {
            ComicDatabase.Location location = (ComicDatabase.Location) item;
            locations.add(location);
            knownLocations.put(location.id, location);
        }
        return locations;
    }

    private boolean scan(ComicDatabase database, ComicDatabase.Location location) {
        Uri target = location.uri;
        if (UriUtils.isNetworkScheme(location.uri) && location.fullUri != null) {
            target = location.credentialUri();
        }
        return database.indexFolder(this, target);
    }

    /**
     * Deletes the cover and meta files cached for the comics under the folder; the comics, their
     * reading state and any downloaded copies stay.
     */
    private void clearCachedCovers(ComicDatabase database, Uri folder) {
        String prefix = UriUtils.buildUriString(folder.buildUpon().query(null).build(), true, true, false);
        String pattern = prefix.replace("[", "[[]").replace("*", "[*]").replace("?", "[?]") + "*";
        String cacheDir = getCacheDir().getPath();
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().query("comics", new String[]{"id"},
                    "path glob ?", new String[]{pattern}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                new File(cacheDir + "/covers/cover-" + id + ".webp").delete();
                new File(cacheDir + "/metas/meta-" + id + ".bin").delete();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
