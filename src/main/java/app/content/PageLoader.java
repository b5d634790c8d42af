package app.content;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.util.SparseBooleanArray;

import androidx.documentfile.provider.DocumentFile;

import app.bitmap.ImageSource;
import app.bitmap.RefCountedBitmap;
import app.comics.ComicDatabase;
import app.comics.NetFileEntry;
import app.comics.UriUtils;
import app.data.BestMatch;
import app.data.CacheEntry;
import app.data.CacheInputStream;
import app.data.ResourceCache;
import app.media.FileNameParser;
import app.media.MimeDetector;
import app.media.NameUuids;
import app.media.UriFiles;
import app.media.WebpFrameExtractor;
import app.tls.FtpConnection;

import com.galdenor.cdisplay.MainApplication;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.imaging.MediaUtils;
import com.galdenor.cdisplay.imaging.Smb2File;
import com.galdenor.cdisplay.reader.PagedDocumentController;
import com.galdenor.cdisplay.settings.AppSettings;
import com.galdenor.cdisplay.settings.SettingsFragment;

import org.apache.commons.net.ftp.FTPFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jcifs.smb.SmbFile;

/**
 * The background worker every screen hands its work to: folder listings, the home and settings
 * lists, thumbnails and covers, reader pages, reading progress, downloads, deletions and the FTP
 * client pool. Work runs on worker threads and every result is posted back to the main thread.
 *
 * <p>Each kind of work has its own single worker so that a slow listing never holds up a page:
 * listings and lookups, browser thumbnails (newest request first), reader pages (in request order,
 * one archive open at a time), downloads, and small file and database updates.
 */
public class PageLoader {

    /** Receives the entries of a listing started by queuePageList. */
    public interface Target {
        /**
         * entries is null when the location could not be listed; ok tells whether it was.
         */
        void onEntriesLoaded(List entries, boolean ok);
    }

    /** Receives a thumbnail made by queueBitmapTask. */
    public interface ResultCallback {
        /**
         * image is null when no thumbnail could be made. pageCount is 0 when unknown, and
         * mirrored is set for right-to-left comics.
         */
        void onThumbnailReady(ImageSource image, int pageCount, boolean mirrored);

        /** The item the callback currently shows; a task for another item is dropped. */
        ComicDatabase.LibraryItem getItem();
    }

    /** PDF pages are laid out at twice their size in points (about 144 dpi). */
    private static final float PDF_SCALE = 2.0f;
    /** Thumbnail size used while a list has not measured its cells yet. */
    private static final int DEFAULT_THUMB_SIZE = 320;
    /** Idle pooled FTP clients are closed after this long. */
    private static final long FTP_IDLE_MILLIS = 60000L;
    private static final int FTP_POOL_SIZE = 4;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor listWorker = newWorker("loader-list", false);
    private final ThreadPoolExecutor thumbWorker = newWorker("loader-thumbs", true);
    private final ThreadPoolExecutor readerWorker = newWorker("loader-reader", false);
    private final ThreadPoolExecutor downloadWorker = newWorker("loader-download", false);
    private final ThreadPoolExecutor ioWorker = newWorker("loader-io", false);

    /** Pending listing per target; a newer request for the same target replaces it. */
    private final Map<Target, ListTask> listRequests = new HashMap<>();
    /** Home lists with a load in flight (main thread only). */
    private final Set<BaseItemList> homeRequests = new HashSet<>();
    /** Idle pooled FTP clients, oldest first. */
    private final List<FtpConnection> idleClients = new ArrayList<>();
    private final DeferredTask cleanupTask = new DeferredTask(this);
    /** The document the reader worker has open; touched only on the reader worker. */
    private OpenDocument openDocument;

    private static ThreadPoolExecutor newWorker(final String name, boolean newestFirst) {
        java.util.concurrent.BlockingQueue<Runnable> queue = newestFirst
                ? new LinkedBlockingDeque<Runnable>() {
                    @Override
                    public boolean offer(Runnable runnable) {
                        return offerFirst(runnable);
                    }
                }
                : new LinkedBlockingQueue<Runnable>();
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue, runnable -> {
            Thread thread = new Thread(() -> {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                runnable.run();
            }, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    private static CDisplayApp app() {
        return CDisplayApp.getInstance();
    }

    private static ComicDatabase database() {
        return ComicDatabase.getInstance(CDisplayApp.getInstance());
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Hands an image to a main-thread callback: the loader holds one reference until the callback
     * has run, so a callback that keeps the image retains it and one that does not lets it go.
     */
    private void postImage(final ImageSource image, final Runnable callback) {
        if (image != null) {
            image.retain();
        }
        post(() -> {
            try {
                callback.run();
            } finally {
                if (image != null) {
                    image.release();
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Listings

    private final class ListTask implements Runnable {
        final Target target;
        final Uri uri;
        final boolean sort, plainSort, foldersOnly, collectPending, addSeparator, showHidden, rightToLeft, naturalSort;
        final int sortMode;
        /** Set on the main thread when a newer request for the same target replaces this one. */
        boolean cancelled;

        ListTask(Target target, Uri uri, boolean sort, int sortMode, boolean plainSort, boolean foldersOnly, boolean collectPending,
                 boolean addSeparator, boolean showHidden, boolean rightToLeft, boolean naturalSort) {
            this.target = target;
            this.uri = uri;
            this.sort = sort;
            this.sortMode = sortMode;
            this.plainSort = plainSort;
            this.foldersOnly = foldersOnly;
            this.collectPending = collectPending;
            this.addSeparator = addSeparator;
            this.showHidden = showHidden;
            this.rightToLeft = rightToLeft;
            this.naturalSort = naturalSort;
        }

        @Override
        public void run() {
            List entries;
            try {
                entries = database().listEntries(uri, sort, sortMode, plainSort, foldersOnly, collectPending, showHidden,
                        rightToLeft, naturalSort, addSeparator, null);
            } catch (Throwable e) {
                e.printStackTrace();
                entries = null;
            }
            final List result = entries;
            post(() -> {
                if (listRequests.get(target) == this) {
                    listRequests.remove(target);
                }
                if (!cancelled) {
                    target.onEntriesLoaded(result, result != null);
                }
            });
        }
    }

    /**
     * Lists a location or a library view (app://…) through ComicDatabase.listEntries, which merges
     * the files with the database and sorts them, and hands the entries to the target on the main
     * thread. A pending request for the same target is dropped. authority, when given, replaces the
     * URI's authority (user and password of a network location).
     */
    public void queuePageList(Uri uri, String authority, boolean sort, int sortMode, boolean plainSort, boolean foldersOnly,
                              boolean collectPending, boolean addSeparator, boolean showHidden, boolean rightToLeft,
                              boolean naturalSort, Target target) {
        Uri source = authority != null ? uri.buildUpon().encodedAuthority(authority).build() : uri;
        ListTask task = new ListTask(target, source, sort, sortMode, plainSort, foldersOnly, collectPending, addSeparator,
                showHidden, rightToLeft, naturalSort);
        ListTask previous = listRequests.put(target, task);
        if (previous != null) {
            previous.cancelled = true;
        }
        listWorker.execute(task);
    }

    /**
     * Loads the home list (library locations with their entries, reading and new-chapter counts,
     * downloaded count and size) and shows it through list.showData. Without force, a request
     * while one is already in flight for the list is ignored.
     */
    public void requestLoad(final BaseItemList list, boolean force) {
        if (!homeRequests.add(list) && !force) {
            return;
        }
        listWorker.execute(() -> {
            final List entries = new ArrayList();
            final List locations = new ArrayList();
            final ComicDatabase.IndexedValue usage = new ComicDatabase.IndexedValue(0, 0L);
            int reading = 0;
            int newChapters = 0;
            try {
                ComicDatabase db = database();
                db.loadLocationEntries(entries, locations);
                reading = db.countStartedComics();
                db.getLocalStats(usage);
                newChapters = db.countNewChapters();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            final int countReading = reading;
            final int countNew = newChapters;
            post(() -> {
                homeRequests.remove(list);
                if (list.isAdded() && list.getView() != null) {
                    list.showData(entries, locations, null, countReading, usage.count, usage.totalLength, countNew);
                }
            });
        });
    }

    /**
     * Loads the saved locations for the settings list and hands them to adapter.setItems. id names
     * a location that was just reset; for a network one, pooled FTP clients to it are closed so the
     * next use logs in afresh.
     */
    public void queueSettingsTask(final SettingsFragment.SettingsAdapter adapter, final long id, final boolean network) {
        listWorker.execute(() -> {
            final List locations = database().getLocations(false);
            if (id > 0 && network) {
                for (Object item : locations) {
                    ComicDatabase.Location location = (ComicDatabase.Location) item;
                    if (location.id == id) {
                        closeIdleClients(location.credentialUri());
                    }
                }
            }
            post(() -> adapter.setItems(locations));
        });
    }

    // ---------------------------------------------------------------------------------------
    // Thumbnails and covers

    private final class CoverTask implements Runnable {
        final String cacheDir;
        final ComicDatabase.LibraryItem item;
        final ResultCallback callback;
        final int width, height;

        CoverTask(String cacheDir, ComicDatabase.LibraryItem item, ResultCallback callback, int width, int height) {
            this.cacheDir = cacheDir;
            this.item = item;
            this.callback = callback;
            boolean sized = width > 0 && height > 0;
            this.width = sized ? width : DEFAULT_THUMB_SIZE;
            this.height = sized ? height : DEFAULT_THUMB_SIZE;
        }

        @Override
        public void run() {
            // The holder was bound to another item meanwhile.
            if (callback.getItem() != item) {
                return;
            }
            final String key = item.getCoverUri().toString();
            final boolean mirrored = item instanceof ComicDatabase.BookEntry && ((ComicDatabase.BookEntry) item).rightToLeft;
            int[] pageCount = {0};
            Bitmap bitmap = null;
            try {
                File coverFile = coverFile(cacheDir, item);
                if (coverFile != null && coverFile.exists()) {
                    bitmap = decodeFile(coverFile, width, height, true);
                }
                if (bitmap == null) {
                    Uri source = coverSource(item);
                    // Covers of network comics are only streamed when that setting is on.
                    if (source != null && (UriUtils.isLocal(source) || AppSettings.isStreamThumbs(app()))) {
                        bitmap = decodeCopiedCover(source, width, height, pageCount);
                    }
                    if (bitmap != null && coverFile != null) {
                        saveWebp(bitmap, coverFile);
                    }
                    if (pageCount[0] > 0 && item.getId() > 0 && !isGroup(item)) {
                        database().setPageCount(item.getId(), pageCount[0]);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            final ImageSource result = bitmap != null ? new RefCountedBitmap(bitmap) : null;
            final int pages = pageCount[0];
            postImage(result, () -> {
                // The cache and openKeys belong to the main thread.
                if (result != null) {
                    app().cacheThumbnail(key, result);
                } else {
                    // Remembered so the lists stop asking for it.
                    app().openKeys.add(key);
                }
                if (callback.getItem() == item) {
                    callback.onThumbnailReady(result, pages, mirrored);
                }
            });
        }
    }

    /**
     * Makes the thumbnail of a comic or folder: the cached cover file when there is one
     * (cacheDir/covers/cover-&lt;id&gt;.webp for a comic, cacheDir/folders/&lt;uuid&gt;.webp for a
     * folder), else the first page decoded and scaled to cover width x height, then saved. The
     * result goes to CDisplayApp's thumbnail cache, keyed by the item's URI, and to the callback;
     * a failure calls back with null and adds the URI to CDisplayApp.openKeys.
     */
    public void queueBitmapTask(String cacheDir, ComicDatabase.LibraryItem item, ResultCallback callback, int width, int height) {
        thumbWorker.execute(new CoverTask(cacheDir, item, callback, width, height));
    }

    /** A series, folder group or plain directory whose cover is that of its first comic. */
    private static boolean isGroup(ComicDatabase.LibraryItem item) {
        if (item instanceof ComicDatabase.BookEntry) {
            ComicDatabase.BookEntry entry = (ComicDatabase.BookEntry) item;
            return entry.isFolderFeed() || (entry.feed.isDirectory() && entry.dbId <= 0);
        }
        return item.isFolder();
    }

    private static File coverFile(String cacheDir, ComicDatabase.LibraryItem item) {
        File file = null;
        if (isGroup(item)) {
            file = new File(MediaUtils.foldersDir(cacheDir), NameUuids.fromUri(item.getCoverUri(), true) + ".webp");
        } else if (item.getId() > 0) {
            file = new File(MediaUtils.coversDir(cacheDir), "cover-" + item.getId() + ".webp");
        }
        if (file != null) {
            file.getParentFile().mkdirs();
        }
        return file;
    }

    /**
     * The URI whose first page is the item's cover: a group's first comic (remembered in
     * MainApplication.folderCovers until UriUtils.invalidateFolderCover drops it), else the item.
     */
    private static Uri coverSource(ComicDatabase.LibraryItem item) {
        if (isGroup(item)) {
            Map folderCovers = ((MainApplication) app()).folderCovers;
            String key = item.getCoverUri().toString();
            Uri cover = (Uri) folderCovers.get(key);
            if (cover == null) {
                ComicDatabase.LibraryItem first = database().findFirstItem(item.getCoverUri());
                cover = first != null ? first.getCoverUri() : null;
                if (cover != null) {
                    folderCovers.put(key, cover);
                }
            }
            return cover;
        }
        Uri local = item.getLocalUri();
        return local != null ? local : item.getCoverUri();
    }

    /**
     * FTP gives no random access, so an FTP comic is copied whole to a temporary file and its
     * cover decoded from there; other URIs are decoded in place.
     */
    private static Bitmap decodeCopiedCover(Uri uri, int width, int height, int[] pageCount) {
        if (!"ftp".equals(uri.getScheme()) && !"ftps".equals(uri.getScheme())) {
            return decodeCover(uri, width, height, true, pageCount);
        }
        File copy = new File(app().getTempDir(), UUID.randomUUID() + "-" + uri.getLastPathSegment());
        try {
            return UriUtils.copyUriToFile(uri, Uri.fromFile(copy), null) ? decodeCover(Uri.fromFile(copy), width, height, true, pageCount) : null;
        } finally {
            copy.delete();
        }
    }

    /**
     * Decodes the cover (first page in name order) of a comic, a PDF or an image. With fill, the
     * image is scaled to cover width x height; without, to fit inside it. pageCount[0] receives
     * the number of pages when known.
     */
    private static Bitmap decodeCover(Uri uri, int width, int height, boolean fill, int[] pageCount) {
        String extension = MediaUtils.getExtension(uri.getLastPathSegment());
        try {
            if ("pdf".equals(extension)) {
                ParcelFileDescriptor descriptor = CDisplayApp.openUriDescriptor(uri);
                if (descriptor == null) {
                    return null;
                }
                try (ParcelFileDescriptor input = descriptor; PdfRenderer renderer = new PdfRenderer(input)) {
                    pageCount[0] = renderer.getPageCount();
                    return pageCount[0] > 0 ? scale(renderPdfPage(renderer, 0, width * height * 4), width, height, fill) : null;
                }
            }
            byte[] data = null;
            if (MediaUtils.isImageExtension(extension)) {
                try (InputStream stream = UriUtils.openStream(uri)) {
                    data = stream != null ? readAll(stream) : null;
                }
            } else {
                BestMatch match = new BestMatch();
                try {
                    if (match.openUri(uri, new byte[1024]) > 0 && match.bestKey != null) {
                        pageCount[0] = match.entryCount;
                        if (match.openCache(match.bestValue, match.bestKey, false, null)) {
                            data = readAll(match);
                        }
                    }
                } finally {
                    match.close();
                    match.releaseNative();
                }
            }
            return data != null ? decodeBytes(data, width, height, fill) : null;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int n;
        while ((n = stream.read(buffer, 0, buffer.length)) >= 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Bitmap decodeBytes(byte[] data, int width, int height, boolean fill) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = sampleFor(options.outWidth, options.outHeight, width, height, fill);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = thumbnailConfig();
        return scale(BitmapFactory.decodeByteArray(data, 0, data.length, options), width, height, fill);
    }

    private static Bitmap decodeFile(File file, int width, int height, boolean fill) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = sampleFor(options.outWidth, options.outHeight, width, height, fill);
        options.inJustDecodeBounds = false;
        options.inMutable = true;
        options.inPreferredConfig = thumbnailConfig();
        return scale(BitmapFactory.decodeFile(file.getPath(), options), width, height, fill);
    }

    /** Thumbnails and covers take half the memory when the RGB 565 setting is on. */
    private static Bitmap.Config thumbnailConfig() {
        return AppSettings.isSoftEncodeRgb565(app()) ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
    }

    /** The largest power of two that keeps the decoded image at least the target size. */
    private static int sampleFor(int sourceWidth, int sourceHeight, int width, int height, boolean fill) {
        if (width <= 0 || height <= 0) {
            return 1;
        }
        float ratio = fill ? Math.min((float) sourceWidth / width, (float) sourceHeight / height)
                : Math.max((float) sourceWidth / width, (float) sourceHeight / height);
        int sample = 1;
        while (sample * 2 <= ratio) {
            sample *= 2;
        }
        return sample;
    }

    /** Scales down (never up) to cover (fill) or fit inside width x height. */
    private static Bitmap scale(Bitmap bitmap, int width, int height, boolean fill) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        float sx = (float) width / bitmap.getWidth();
        float sy = (float) height / bitmap.getHeight();
        float factor = fill ? Math.max(sx, sy) : Math.min(sx, sy);
        if (factor >= 1.0f) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * factor)),
                Math.max(1, Math.round(bitmap.getHeight() * factor)), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    @SuppressWarnings("deprecation")
    private static void saveWebp(Bitmap bitmap, File file) {
        Bitmap.CompressFormat format = Build.VERSION.SDK_INT >= 30 ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.WEBP;
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 80, out);
        } catch (IOException e) {
            file.delete();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Reader documents

    /** The archive or PDF the reader worker has open, with its page list. */
    private static final class OpenDocument {
        final PagedDocumentController owner;
        final Uri uri;
        ResourceCache archive;
        ParcelFileDescriptor descriptor;
        PdfRenderer pdf;
        List pages;

        OpenDocument(PagedDocumentController owner, Uri uri) {
            this.owner = owner;
            this.uri = uri;
        }

        int status() {
            return archive != null ? archive.currentStatus() : CacheInputStream.STATUS_DONE;
        }

        void close() {
            if (archive != null) {
                archive.close();
                archive.releaseNative();
                archive = null;
            }
            if (pdf != null) {
                pdf.close();
                pdf = null;
            }
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException ignored) {
                }
                descriptor = null;
            }
        }
    }

    private static boolean isPdf(PagedDocumentController state, Uri uri) {
        if ("pdf".equals(MediaUtils.getExtension(uri.getLastPathSegment()))) {
            return true;
        }
        if (state.viewMode == PagedDocumentController.pdfViewMode && PagedDocumentController.pdfViewMode != PagedDocumentController.defaultViewMode) {
            return true;
        }
        try {
            return UriUtils.isFileUri(uri) && MimeDetector.isPdfFile(uri.getPath());
        } catch (IOException e) {
            return false;
        }
    }

    /** Closes the open document (reader worker only). */
    private void closeDocument() {
        if (openDocument != null) {
            openDocument.close();
            openDocument = null;
        }
    }

    /**
     * The open document for state and uri, opening it when another (or none) is open. Reader
     * worker only. Returns null when the document cannot be opened.
     */
    private OpenDocument documentFor(PagedDocumentController state, Uri uri) {
        if (openDocument != null && (openDocument.owner != state || !openDocument.uri.equals(uri))) {
            closeDocument();
        }
        if (openDocument == null) {
            OpenDocument document = new OpenDocument(state, uri);
            try {
                if (isPdf(state, uri)) {
                    document.descriptor = CDisplayApp.openUriDescriptor(uri);
                    if (document.descriptor != null) {
                        document.pdf = new PdfRenderer(document.descriptor);
                    }
                } else {
                    ResourceCache archive = new ResourceCache();
                    archive.entries = new ArrayList<>();
                    document.archive = archive;
                    if (archive.openUri(uri, new byte[1024]) <= 0) {
                        document.close();
                    } else {
                        document.pages = archive.entries;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                document.close();
            }
            if (document.archive == null && document.pdf == null) {
                return null;
            }
            openDocument = document;
        }
        return openDocument;
    }

    /**
     * Lists the pages of an opened document with their sizes: PDF pages from the renderer, archive
     * pages from the meta cache of the comic when it matches, else from each image's header
     * (unreadable entries are dropped and the sizes saved for next time).
     */
    private static List listPages(OpenDocument document, long id) {
        List<CacheEntry> pages = new ArrayList<>();
        if (document.pdf != null) {
            for (int i = 0; i < document.pdf.getPageCount(); i++) {
                try (PdfRenderer.Page page = document.pdf.openPage(i)) {
                    CacheEntry entry = new CacheEntry();
                    entry.key = i;
                    entry.width = Math.round(page.getWidth() * PDF_SCALE);
                    entry.height = Math.round(page.getHeight() * PDF_SCALE);
                    pages.add(entry);
                }
            }
            return pages;
        }
        CDisplayApp app = app();
        pages = document.pages;
        if (id <= 0 || !CacheEntry.load(app, id, pages)) {
            for (Iterator<CacheEntry> it = pages.iterator(); it.hasNext(); ) {
                CacheEntry entry = it.next();
                if ((entry.width <= 0 || entry.height <= 0) && !measure(document.archive, entry)) {
                    it.remove();
                }
            }
            if (id > 0) {
                CacheEntry.save(app, id, pages);
            }
        }
        return pages;
    }

    private static boolean measure(ResourceCache archive, CacheEntry entry) {
        try {
            if (!archive.openCache(entry.key, entry.url, false, null)) {
                return false;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(archive, null, options);
            entry.width = options.outWidth;
            entry.height = options.outHeight;
        } finally {
            archive.resetState();
        }
        return entry.width > 0 && entry.height > 0;
    }

    /** Copies one archive entry to file; returns the file, or null when nothing was read. */
    private static File extract(ResourceCache archive, CacheEntry entry, File file) {
        file.getParentFile().mkdirs();
        try {
            if (!archive.openCache(entry.key, entry.url, false, file)) {
                return null;
            }
            byte[] buffer = new byte[65536];
            while (archive.read(buffer, 0, buffer.length) >= 0) {
                // drained into the file by the stream
            }
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return null;
        } finally {
            archive.resetState();
        }
        if (file.length() > 0) {
            return file;
        }
        file.delete();
        return null;
    }

    /** Renders a PDF page at the largest size within maxPixels (its laid-out size at most). */
    private static Bitmap renderPdfPage(PdfRenderer renderer, int index, int maxPixels) {
        try (PdfRenderer.Page page = renderer.openPage(index)) {
            float width = page.getWidth() * PDF_SCALE;
            float height = page.getHeight() * PDF_SCALE;
            if (maxPixels > 0 && width * height > maxPixels) {
                float factor = (float) Math.sqrt(maxPixels / (width * height));
                width *= factor;
                height *= factor;
            }
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width)), Math.max(1, Math.round(height)), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        }
    }

    /** The per-task reader cache folder (cacheDir/reader/&lt;task&gt;), which closeReader removes. */
    private static File readerDir(PagedDocumentController state) {
        CDisplayApp app = app();
        Activity host = state.getHost();
        File dir = host != null ? new File(app.getCacheDir(), "reader/" + host.getTaskId()) : app.getTempDir();
        dir.mkdirs();
        return dir;
    }

    /**
     * Opens the controller's current document, lists its pages with their sizes (and, for an
     * archive or folder, their names as the table of contents), reads the comic's reading state
     * and hands everything to state.setPageData on the main thread. A
     * document that cannot be opened gets no pages, which closes the reader.
     */
    public void queuePageLoad(final PagedDocumentController state) {
        final Uri uri = state.currentUri;
        final long id = state.getDocumentId();
        readerWorker.execute(() -> {
            if (state.isDestroyed() || uri == null) {
                return;
            }
            closeDocument();
            List pages = null;
            List labels = null;
            int status = CacheInputStream.STATUS_FAILED;
            ComicDatabase.ReadingState reading = null;
            try {
                OpenDocument document = documentFor(state, uri);
                if (document != null) {
                    pages = listPages(document, id);
                    status = document.status();
                    if (document.pdf == null) {
                        labels = pageNames(pages);
                    }
                }
                if (id > 0) {
                    ComicDatabase db = database();
                    reading = db.getReadingState(id);
                    if (pages != null) {
                        db.setPageCount(id, pages.size());
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            final List result = pages;
            final List pageLabels = labels;
            final int loadStatus = status;
            final ComicDatabase.ReadingState readingState = reading;
            post(() -> state.setPageData(result, pageLabels, loadStatus, readingState));
        });
    }

    /** The table of contents of an archive or folder: each page's name in it, in page order. */
    private static List<String> pageNames(List<CacheEntry> pages) {
        List<String> names = new ArrayList<>();
        for (CacheEntry page : pages) {
            names.add(page.url);
        }
        return names;
    }

    /**
     * Renders one page for the reader. A full page (thumbnail false) is fitted to tileArea pixels
     * (less when zoom shrinks it), cropped when crop is set, colour-corrected when effects is set,
     * and goes to state.onPageRendered with its background colour (taken from the page when
     * autoBackground is set) and the file the page was extracted to. A thumbnail is scaled to the
     * strip height (state.pageSpacing), kept in the reader's thumbs folder and goes to
     * state.renderPage.
     */
    public void queuePageRender(int pageIndex, PagedDocumentController state, boolean thumbnail, boolean effects, boolean preview,
                                boolean autoBackground, boolean crop, int tileArea, float zoom) {
        readerWorker.execute(new PageRenderTask(this, state, pageIndex, thumbnail, effects, preview, autoBackground, crop,
                tileArea, zoom));
    }

    /**
     * Renders a page from the file it was already extracted to, like a full page of
     * queuePageRender; an unreadable file falls back to the document.
     */
    public void queueThumbnail(int pageIndex, String path, PagedDocumentController state, boolean effects, boolean autoBackground,
                               boolean crop, int tileArea, float zoom) {
        readerWorker.execute(new ThumbnailRenderTask(this, state, pageIndex, path, effects, autoBackground, crop, tileArea, zoom));
    }

    /** Extracts a page to a file ahead of time and hands it to state.setPageFile. */
    public void queueCoverTask(final int pageIndex, final PagedDocumentController state) {
        final Uri uri = state.currentUri;
        final CacheEntry entry = state.getPage(pageIndex);
        final File file = pageFile(state, uri, pageIndex);
        readerWorker.execute(() -> {
            if (state.isDestroyed()) {
                return;
            }
            File result = null;
            try {
                OpenDocument document = isCurrentPage(state, pageIndex, entry) ? documentFor(state, uri) : null;
                if (document != null && document.archive != null) {
                    result = extract(document.archive, entry, file);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            final File page = result;
            post(() -> state.setPageFile(pageIndex, page));
        });
    }

    /**
     * Whether entry is still the controller's page pageIndex: a task queued before another
     * document's pages arrived is dropped.
     */
    private static boolean isCurrentPage(PagedDocumentController state, int pageIndex, CacheEntry entry) {
        try {
            return entry != null && state.isValidPage(pageIndex) && state.getPage(pageIndex) == entry;
        } catch (RuntimeException e) {
            // the page list was cleared meanwhile
            return false;
        }
    }

    private static File pageFile(PagedDocumentController state, Uri uri, int pageIndex) {
        return new File(new File(readerDir(state), "pages"), Integer.toHexString(uri.hashCode()) + "-" + pageIndex);
    }

    /**
     * One page render for the reader, run on the reader worker. Subclassed by
     * ThumbnailRenderTask, which starts from an already extracted file.
     */
    public static class PageRenderTask implements Runnable {
        final PageLoader loader;
        final PagedDocumentController state;
        final int pageIndex;
        final boolean thumbnail, effects, preview, autoBackground, crop;
        final int tileArea;
        final float zoom;
        final Uri uri;
        final CacheEntry entry;
        final File pageFile;
        final File thumbFile;
        final int thumbHeight;
        /** Frame compositing state of an animated WebP page. */
        private boolean disposePrevious;
        private Rect previousFrame;

        PageRenderTask(PageLoader loader, PagedDocumentController state, int pageIndex, boolean thumbnail, boolean effects,
                       boolean preview, boolean autoBackground, boolean crop, int tileArea, float zoom) {
            this.loader = loader;
            this.state = state;
            this.pageIndex = pageIndex;
            this.thumbnail = thumbnail;
            this.effects = effects;
            this.preview = preview;
            this.autoBackground = autoBackground;
            this.crop = crop;
            this.tileArea = tileArea;
            this.zoom = zoom;
            this.uri = state.currentUri;
            this.entry = state.getPage(pageIndex);
            this.pageFile = pageFile(state, uri, pageIndex);
            this.thumbFile = new File(new File(readerDir(state), "thumbs"), pageIndex + ".thumb");
            this.thumbHeight = state.pageSpacing;
        }

        /** Whether the controller still wants this render; also false once it is detached. */
        boolean isWanted() {
            return !state.isDestroyed() && state.hasHost() && isCurrentPage(state, pageIndex, entry)
                    && state.isPageLoaded(pageIndex, thumbnail, preview, zoom);
        }

        /** Pixel budget: tileArea, reduced to the page's shown size when zoom shrinks it. */
        int maxPixels() {
            int budget = tileArea;
            if (budget > 0 && zoom < 1.0f && entry != null) {
                budget = Math.min(budget, Math.round(entry.area() * zoom * zoom));
            }
            return budget;
        }

        @Override
        public void run() {
            if (state.isDestroyed()) {
                loader.releaseDocument(state);
                return;
            }
            if (!isWanted()) {
                // A full render skipped because its zoom changed meanwhile is handed back empty,
                // so the controller asks again with its current parameters.
                if (!thumbnail && state.hasHost()) {
                    loader.post(() -> state.onPageRendered(pageIndex, null, Color.BLACK, zoom, null));
                }
                return;
            }
            try {
                if (thumbnail) {
                    renderThumbnail();
                } else {
                    File[] file = {null};
                    Bitmap bitmap = renderFromDocument(file);
                    deliver(bitmap, file[0]);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /** Decodes the page from the open document, extracting it to pageFile on the way. */
        Bitmap renderFromDocument(File[] file) throws IOException {
            OpenDocument document = loader.documentFor(state, uri);
            if (document == null || entry == null) {
                return null;
            }
            if (document.pdf != null) {
                return MediaUtils.scaleToPixelLimit(renderPdfPage(document.pdf, (int) entry.key, maxPixels()), maxPixels(), effects, crop);
            }
            file[0] = extract(document.archive, entry, pageFile);
            return file[0] != null ? renderFile(file[0]) : null;
        }

        /** Decodes a page file within the pixel budget, then crops, scales and corrects it. */
        Bitmap renderFile(File file) throws IOException {
            if (isAnimatedWebp(file)) {
                Bitmap frames = decodeAnimated(file);
                return frames != null ? MediaUtils.scaleToPixelLimit(frames, maxPixels(), false, crop) : null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int max = maxPixels();
            options.inSampleSize = Math.max(1, MediaUtils.computeSampleSize(options.outWidth, options.outHeight, max,
                    (float) options.outHeight / options.outWidth));
            options.inJustDecodeBounds = false;
            // Colour effects work in place, on mutable bitmaps only.
            options.inMutable = true;
            options.inPreferredConfig = AppSettings.isTrueColor(app()) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            return bitmap != null ? MediaUtils.scaleToPixelLimit(bitmap, max, effects, crop) : null;
        }

        /** Composites the frames of an animated WebP page onto one canvas-sized bitmap. */
        Bitmap decodeAnimated(File file) throws IOException {
            byte[] head = new byte[30];
            try (InputStream in = new FileInputStream(file)) {
                if (in.read(head) != head.length) {
                    return null;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(1 + readUInt24(head, 24), 1 + readUInt24(head, 27), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            try (InputStream in = new FileInputStream(file)) {
                WebpFrameExtractor.decodeFrames(in, frameCallback(canvas));
            }
            return bitmap;
        }

        WebpFrameExtractor.FrameCallback frameCallback(Canvas canvas) {
            return new FrameDrawer(this, state, canvas, effects);
        }

        private void renderThumbnail() throws IOException {
            Bitmap bitmap = null;
            if (thumbFile.exists()) {
                bitmap = BitmapFactory.decodeFile(thumbFile.getPath());
            }
            if (bitmap == null) {
                OpenDocument document = loader.documentFor(state, uri);
                if (document == null || entry == null) {
                    return;
                }
                if (document.pdf != null) {
                    bitmap = renderPdfPage(document.pdf, (int) entry.key, thumbHeight * thumbHeight * 2);
                } else {
                    if (pageFile.exists()) {
                        bitmap = decodeFile(pageFile, thumbHeight * 4, thumbHeight, false);
                    }
                    if (bitmap == null && extract(document.archive, entry, pageFile) != null) {
                        bitmap = decodeFile(pageFile, thumbHeight * 4, thumbHeight, false);
                    }
                }
                if (bitmap == null) {
                    return;
                }
                bitmap = MediaUtils.scaleToHeight(bitmap, Math.max(1, thumbHeight), effects);
                thumbFile.getParentFile().mkdirs();
                saveWebp(bitmap, thumbFile);
            }
            final ImageSource image = new RefCountedBitmap(bitmap);
            loader.postImage(image, () -> state.renderPage(pageIndex, image, preview));
        }

        /** Hands a rendered page to the controller; a failed render is not reported. */
        void deliver(Bitmap bitmap, final File file) {
            if (bitmap == null) {
                return;
            }
            final int background = autoBackground ? MediaUtils.getBitmapValue(bitmap) : Color.BLACK;
            final ImageSource image = new RefCountedBitmap(bitmap);
            loader.postImage(image, () -> state.onPageRendered(pageIndex, image, background, zoom, file));
        }

        /**
         * Draws one frame of an animated WebP page (called through FrameDrawer): the frame is
         * decoded, colour-corrected when invert is set, and composited onto canvas following the
         * frame's blend and dispose flags.
         */
        public static void drawFrame(PageRenderTask task, PagedDocumentController state, Canvas canvas, boolean invert, byte[] frame,
                                     int frameNumber, int duration, int bgColor, boolean hasAlpha, boolean dispose, boolean noBlend) {
            if (state != null && state.isDestroyed()) {
                return;
            }
            Rect area = frameRect(frame);
            if (frameNumber == 0) {
                canvas.drawColor(hasAlpha ? Color.TRANSPARENT : bgColor, PorterDuff.Mode.SRC);
            } else if (task.disposePrevious && task.previousFrame != null) {
                canvas.save();
                canvas.clipRect(task.previousFrame);
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
                canvas.restore();
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
            if (bitmap != null) {
                if (invert) {
                    bitmap = MediaUtils.applyPostEffects(bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true), true);
                }
                Paint paint = null;
                if (noBlend) {
                    paint = new Paint();
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                }
                canvas.save();
                if (area != null) {
                    canvas.clipRect(area);
                }
                // A frame decoded at canvas size already sits at its offset.
                boolean fullCanvas = bitmap.getWidth() == canvas.getWidth() && bitmap.getHeight() == canvas.getHeight();
                canvas.drawBitmap(bitmap, fullCanvas || area == null ? 0 : area.left, fullCanvas || area == null ? 0 : area.top, paint);
                canvas.restore();
                bitmap.recycle();
            }
            task.disposePrevious = dispose;
            task.previousFrame = area;
        }
    }

    /** A page render that starts from the file the page was already extracted to. */
    public static class ThumbnailRenderTask extends PageRenderTask {
        final String path;

        ThumbnailRenderTask(PageLoader loader, PagedDocumentController state, int pageIndex, String path, boolean effects,
                            boolean autoBackground, boolean crop, int tileArea, float zoom) {
            super(loader, state, pageIndex, false, effects, false, autoBackground, crop, tileArea, zoom);
            this.path = path;
        }

        @Override
        Bitmap renderFromDocument(File[] file) throws IOException {
            Bitmap bitmap = null;
            try {
                bitmap = renderFile(new File(path));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The file is the slot's already; only a fresh extraction is handed back.
            return bitmap != null ? bitmap : super.renderFromDocument(file);
        }

        @Override
        WebpFrameExtractor.FrameCallback frameCallback(Canvas canvas) {
            return new PageRenderCallback(this, state, canvas, effects);
        }

        /** Draws one frame of an animated WebP page (called through PageRenderCallback). */
        public static void renderFrame(ThumbnailRenderTask task, PagedDocumentController state, Canvas canvas, boolean invert,
                                       byte[] frame, int frameNumber, int duration, int bgColor, boolean hasAlpha, boolean dispose,
                                       boolean noBlend) {
            drawFrame(task, state, canvas, invert, frame, frameNumber, duration, bgColor, hasAlpha, dispose, noBlend);
        }
    }

    /** Closes the open document when it belongs to a destroyed controller (reader worker). */
    void releaseDocument(PagedDocumentController state) {
        if (openDocument != null && openDocument.owner == state) {
            closeDocument();
        }
    }

    private static int readUInt24(byte[] data, int pos) {
        return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16;
    }

    /** RIFF/WEBP with a VP8X header whose animation flag is set. */
    private static boolean isAnimatedWebp(File file) throws IOException {
        byte[] head = new byte[21];
        try (InputStream in = new FileInputStream(file)) {
            if (in.read(head) != head.length) {
                return false;
            }
        }
        return head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F'
                && head[8] == 'W' && head[9] == 'E' && head[10] == 'B' && head[11] == 'P'
                && head[12] == 'V' && head[13] == 'P' && head[14] == '8' && head[15] == 'X'
                && (head[20] & 0x02) != 0;
    }

    /** The canvas area of the ANMF chunk of a one-frame WebP, or null when it has none. */
    private static Rect frameRect(byte[] frame) {
        int pos = 12;
        while (pos + 8 <= frame.length) {
            int size = (frame[pos + 4] & 0xff) | (frame[pos + 5] & 0xff) << 8 | (frame[pos + 6] & 0xff) << 16 | (frame[pos + 7] & 0xff) << 24;
            if (frame[pos] == 'A' && frame[pos + 1] == 'N' && frame[pos + 2] == 'M' && frame[pos + 3] == 'F') {
                int p = pos + 8;
                if (p + 12 > frame.length) {
                    return null;
                }
                int x = 2 * readUInt24(frame, p);
                int y = 2 * readUInt24(frame, p + 3);
                return new Rect(x, y, x + 1 + readUInt24(frame, p + 6), y + 1 + readUInt24(frame, p + 9));
            }
            if (size < 0) {
                return null;
            }
            pos += 8 + size + (size & 1);
        }
        return null;
    }

    /**
     * Decodes the cover of the next (forward) or previous comic for the reader's over-scroll
     * preview, fitted to the view, and hands it with the comic's title to state.setSearchResult
     * while that request is still current.
     */
    public void queueImageTask(final Uri documentUri, final boolean forward, final int viewHeight, final int viewWidth,
                               final PagedDocumentController state) {
        thumbWorker.execute(() -> {
            ImageSource image = null;
            String title = null;
            try {
                ComicDatabase.ComicItem next = database().lookupComic(app(), documentUri, forward);
                if (next != null) {
                    Bitmap bitmap = decodeCover(next.localUri != null ? next.localUri : next.pathUri, viewWidth, viewHeight, false, new int[1]);
                    if (bitmap != null) {
                        image = new RefCountedBitmap(bitmap);
                    }
                    FileNameParser parser = FileNameParser.obtain();
                    try {
                        if (parser.parse2(next.pathUri)) {
                            title = parser.toString();
                        }
                    } finally {
                        parser.recycle();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            final ImageSource result = image;
            final String text = title;
            postImage(result, () -> {
                if (state.isRenderCurrent(forward)) {
                    state.setSearchResult(result, text);
                }
            });
        });
    }

    /**
     * Finds the next (forward) or previous comic of the document and hands it, or null, to
     * state.notifyRenderComplete, which opens it.
     */
    public void queueListFetch(final Uri documentUri, final boolean forward, final PagedDocumentController state) {
        listWorker.execute(() -> {
            ComicDatabase.ComicItem next = null;
            try {
                next = database().lookupComic(app(), documentUri, forward);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            final ComicDatabase.ComicItem result = next;
            post(() -> state.notifyRenderComplete(result));
        });
    }

    /**
     * Saves reading progress: the current page (marking the comic started), the page count, and
     * the comic's own layout (1-4), crop and colour choices (2 on, 1 off, 0 as the settings) with
     * its bookmarks.
     */
    public void queueProgressUpdate(final long documentId, Uri documentUri, final int current, final int total, final int layoutChange,
                                    final int fitToWidthChange, final int autoColorChange, SparseBooleanArray checkedPages) {
        final SparseBooleanArray bookmarks = checkedPages != null ? checkedPages.clone() : null;
        ioWorker.execute(() -> {
            ComicDatabase db = database();
            db.markPageRead(documentId, current);
            db.updateComicSettings(documentId, total, layoutChange, fitToWidthChange, autoColorChange, bookmarks);
        });
    }

    /** Records uri as the comic's local copy. */
    public void queueUriUpdate(final long documentId, final Uri uri) {
        ioWorker.execute(() -> database().setLocalCopy(documentId, uri));
    }

    /** Deletes a page file dropped from the reader's file cache. */
    public void queueFileUri(final File file) {
        ioWorker.execute(file::delete);
    }

    /** Deletes a temporary document copy. */
    public void queueUriDelete(final Uri uri) {
        ioWorker.execute(() -> UriFiles.deleteFile(app(), uri));
    }

    /**
     * Copies a document the reader cannot read in place to target, then hands the copy (null when
     * the copy failed) to state.loadDocument with the source's display name when it has one.
     */
    public void copy(final Uri source, final Uri target, final PagedDocumentController state) {
        readerWorker.execute(() -> {
            CDisplayApp app = app();
            boolean copied = !state.isDestroyed() && UriUtils.copyUriToFile(source, target, new MediaUtils.CopyProgressListener() {
                @Override
                public boolean shouldContinue(long total) {
                    return !state.isDestroyed();
                }

                @Override
                public boolean onProgress(long bytes, long total) {
                    return !state.isDestroyed();
                }
            });
            String name = null;
            if (copied && UriUtils.isContent(source)) {
                DocumentFile document = DocumentFile.fromSingleUri(app, source);
                name = document != null ? document.getName() : null;
            } else if (!copied) {
                UriFiles.deleteFile(app, target);
            }
            final Uri result = copied ? target : null;
            final String title = name;
            post(() -> state.loadDocument(result, title));
        });
    }

    // ---------------------------------------------------------------------------------------
    // Downloads

    /**
     * Takes the next entry from the download queue and copies it into the download folder,
     * reporting progress (percent), completion (with the local copy, also saved to the database)
     * or cancellation through MediaTaskQueue, then lets the queue start the next one.
     */
    public void startNext() {
        downloadWorker.execute(() -> {
            final MediaTaskQueue queue = CDisplayApp.getMediaTaskQueue();
            final ComicDatabase.BookEntry entry = queue.dequeue();
            if (entry == null) {
                post(queue::scheduleNext);
                return;
            }
            final long id = entry.dbId;
            CDisplayApp app = app();
            post(() -> queue.notifyProgress(id, 0));
            Uri target = null;
            boolean done = false;
            try {
                Uri source = entry.feed.getUri();
                target = app.resolveDocumentUri(source, null);
                if (target != null) {
                    done = UriUtils.copyUriToFile(source, target, new MediaUtils.CopyProgressListener() {
                        int reported = 0;

                        @Override
                        public boolean shouldContinue(long total) {
                            return !queue.isCancelled();
                        }

                        @Override
                        public boolean onProgress(long bytes, long total) {
                            final int percent = total > 0 ? (int) Math.min(100L, bytes * 100L / total) : 0;
                            if (percent != reported) {
                                reported = percent;
                                post(() -> queue.notifyProgress(id, percent));
                            }
                            return !queue.isCancelled();
                        }
                    });
                }
                if (done && id > 0) {
                    database().setLocalCopy(id, target);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                done = false;
            }
            if (!done && target != null) {
                UriFiles.deleteFile(app, target);
            }
            final boolean completed = done;
            final boolean failed = !done && !queue.isCancelled();
            final Uri local = target;
            post(() -> {
                if (completed) {
                    queue.notifyCompleted(id, local);
                } else {
                    queue.notifyCancelled(id);
                    if (failed) {
                        CDisplayApp.postErrorToast(R.string.errmsg_generic);
                    }
                }
                queue.scheduleNext();
            });
        });
    }

    // ---------------------------------------------------------------------------------------
    // FTP client pool

    /**
     * A logged-in FTP client for uri: an idle pooled one for the same server, user and password
     * when there is one, else a new connection. Hand it back with releaseFtpClient.
     */
    public FtpConnection openFtpClient(Uri uri) throws IOException {
        List<FtpConnection> stale = new ArrayList<>();
        FtpConnection found = null;
        synchronized (idleClients) {
            for (Iterator<FtpConnection> it = idleClients.iterator(); it.hasNext() && found == null; ) {
                FtpConnection client = it.next();
                if (client.isFor(uri)) {
                    it.remove();
                    if (client.isValid()) {
                        found = client;
                    } else {
                        stale.add(client);
                    }
                }
            }
        }
        closeClients(stale);
        return found != null ? found : FtpConnection.open(app(), uri);
    }

    /**
     * Returns a client to the pool (a broken one is closed). Idle clients are closed after a
     * minute without use, and the oldest when the pool is full.
     */
    public void releaseFtpClient(FtpConnection client) {
        if (client == null) {
            return;
        }
        List<FtpConnection> closing = new ArrayList<>();
        if (!client.isValid()) {
            closing.add(client);
        } else {
            synchronized (idleClients) {
                idleClients.add(client);
                while (idleClients.size() > FTP_POOL_SIZE) {
                    closing.add(idleClients.remove(0));
                }
            }
        }
        closeClients(closing);
        mainHandler.removeCallbacks(cleanupTask);
        mainHandler.postDelayed(cleanupTask, FTP_IDLE_MILLIS);
    }

    private void closeClients(final List<FtpConnection> clients) {
        if (!clients.isEmpty()) {
            ioWorker.execute(() -> {
                for (FtpConnection client : clients) {
                    client.close();
                }
            });
        }
    }

    /** Closes the idle pooled clients for uri's server and user. */
    private void closeIdleClients(Uri uri) {
        List<FtpConnection> closing = new ArrayList<>();
        synchronized (idleClients) {
            for (Iterator<FtpConnection> it = idleClients.iterator(); it.hasNext(); ) {
                FtpConnection client = it.next();
                if (client.isFor(uri)) {
                    it.remove();
                    closing.add(client);
                }
            }
        }
        closeClients(closing);
    }

    /** Closes every idle pooled FTP client of the loader (run by DeferredTask after idling). */
    public static void cleanUp(PageLoader loader) {
        List<FtpConnection> closing;
        synchronized (loader.idleClients) {
            closing = new ArrayList<>(loader.idleClients);
            loader.idleClients.clear();
        }
        loader.closeClients(closing);
    }

    // ---------------------------------------------------------------------------------------
    // Deletions and database upkeep

    /** Deletes an FTP file, or a directory with everything in it, on the server. */
    public void queueRemoteScan(final Uri uri, final boolean isDirectory) {
        ioWorker.execute(() -> {
            try {
                FtpConnection client = openFtpClient(uri);
                try {
                    String path = uri.getPath();
                    if (isDirectory) {
                        deleteFtpTree(client, path);
                    } else {
                        client.deleteFile(path);
                    }
                } finally {
                    releaseFtpClient(client);
                }
            } catch (IOException e) {
                CDisplayApp.postMessage(e.getLocalizedMessage());
            }
        });
    }

    private static void deleteFtpTree(FtpConnection client, String path) throws IOException {
        String dir = path.endsWith("/") ? path : path + "/";
        FTPFile[] children = client.listEntries(dir);
        if (children != null) {
            for (FTPFile child : children) {
                String name = child.getName();
                if (name == null || ".".equals(name) || "..".equals(name)) {
                    continue;
                }
                if (child.isDirectory()) {
                    deleteFtpTree(client, dir + name);
                } else {
                    client.deleteFile(dir + name);
                }
            }
        }
        client.removeDirectory(path);
    }

    /** Deletes an SMB file or folder. */
    public void cleanupPending(final Uri uri) {
        ioWorker.execute(() -> {
            try {
                Object file = new NetFileEntry(uri).getRawFile();
                if (file instanceof SmbFile) {
                    ((SmbFile) file).delete();
                } else if (file instanceof Smb2File) {
                    ((Smb2File) file).delete();
                }
            } catch (IOException e) {
                CDisplayApp.postMessage(e.getLocalizedMessage());
            }
        });
    }

    /** Deletes a local file, or a folder with everything in it. */
    public void deleteFile(final File file) {
        ioWorker.execute(() -> deleteTree(file));
    }

    private static void deleteTree(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** Deletes a comic's downloaded copy at uri and forgets it in the database. */
    public void removeEntry(final Uri uri, final long dbId) {
        ioWorker.execute(() -> database().clearLocalCopy(app(), uri, dbId));
    }

    /**
     * Drops a comic from the library: its cached cover and page sizes go and its record no longer
     * matches any path (ComicDatabase.clearPath).
     */
    public void deleteFromDb(final long dbId) {
        ioWorker.execute(() -> database().clearPath(dbId));
    }

    /**
     * Drops the comics of a category (database codes: 0 folders, 1 archives, 3 pdf) that are no
     * longer read as comics: their cached files go, unread ones are deleted, others lose their
     * path.
     */
    public void invalidateCategory(final int category) {
        ioWorker.execute(() -> database().deleteCategory(category));
    }

    /**
     * Drops waiting thumbnail work, closes idle FTP clients and the document of a closed reader,
     * to free memory. Listings, reader pages and downloads are kept, since their callers wait for
     * them.
     */
    public void clearQueues() {
        thumbWorker.getQueue().clear();
        cleanUp(this);
        readerWorker.execute(() -> {
            if (openDocument != null && openDocument.owner.isDestroyed()) {
                closeDocument();
            }
        });
    }
}
