/*
 * Represents a storage location addressed by a media: URI, whose authority names a volume
 * ("primary" or a volume id) and whose path is relative to that volume. Each operation takes one
 * of two routes, chosen by UriUtils.hasFileAccess(). One route maps the media URI to a file: path
 * through the known volumes and uses java.io.File. The other queries the Storage Access Framework
 * through a document URI built under the deepest persisted tree grant. Metadata, the resolved
 * File, the document URI and the multi-image state are each computed lazily once and cached in
 * fields. Static helpers convert between file:, media: and tree document URIs.
 */
package app.comics;

import app.content.CDisplayApp;
import app.content.ExternalStorageAccess;
import app.media.MediaVolumes;
import app.media.UriFiles;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.imaging.MediaUtils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SafFile extends FtpFileBase {
    /**
     * Matches a segment of four hex digits, a dash and four hex digits between slashes, such as
     * "/1A2B-3C4D/". fromFileUri uses it to take a volume id from a path when no known volume
     * matches.
     */
    private static final Pattern VOLUME_ID_PATTERN = Pattern.compile("/[0-9A-F]{4}-[0-9A-F]{4}/");
    /**
     * The media: URI this instance stands for; it is never reassigned, and every lazily derived
     * value is computed from it.
     */
    private final Uri rootUri;
    private boolean isDirectory;
    private long size;
    private long lastModified;
    private boolean hidden;
    /**
     * The java.io.File for rootUri. It is filled by resolveFile, or supplied by the two-argument
     * constructor so that listing can reuse the child File it has already built.
     */
    private File cachedFile;
    /**
     * Set once isDirectory, size, lastModified and hidden hold real values. It stays false after a
     * failed lookup, so the next getter tries again.
     */
    private boolean infoLoaded;
    /**
     * Document URI from buildTreeDocumentUri, computed on first need by getTreeUri and then
     * reused.
     */
    private Uri treeUri;
    /**
     * -1 until canRename has run; afterwards 1 when the folder counts as a multi-image book and 0
     * otherwise.
     */
    private int multiState;

    /**
     * Creates an instance with nothing resolved; every metadata getter will trigger a lookup on
     * first use.
     */
    public SafFile(Uri uri) {
        this.treeUri = null;
        this.cachedFile = null;
        this.infoLoaded = false;
        this.multiState = -1;
        this.rootUri = uri;
    }

    public SafFile(Uri rootUri, File file) {
        this.treeUri = null;
        this.cachedFile = null;
        this.infoLoaded = false;
        this.multiState = -1;
        this.rootUri = rootUri;
        this.cachedFile = file;
    }

    /**
     * Used when listing through a cursor: the row already gives type, size and time, so infoLoaded
     * is set and loadMetadata will not query again. hidden keeps its default of false.
     */
    SafFile(Uri rootUri, boolean dir, long length, long time) {
        this(rootUri);
        this.infoLoaded = true;
        this.size = length;
        this.lastModified = time;
        this.isDirectory = dir;
    }

    public static Uri toFileUri(Context context, Uri source, List volumes) {
        if ("media".equals(source.getScheme())) {
            String authority = source.getAuthority();
            if (authority != null) {
                Builder builder = new Builder();
                builder.scheme("file").authority("");
                String path = MediaVolumes.resolveVolumePath(context, authority, volumes);
                if (path != null) {
                    appendSegments(builder, path);
                    String sourcePath = source.getPath();
                    if (sourcePath != null) {
                        appendSegments(builder, sourcePath);
                        int length = sourcePath.length();
                        // appendSegments drops empty segments, so an empty segment is appended to
                        // keep the trailing slash that marks a directory.
                        if (length > 0 && sourcePath.charAt(length - 1) == '/') {
                            builder.appendPath("");
                        }
                    } else {
                        // A media URI without a path denotes the volume root, so it gets a
                        // trailing slash as a directory.
                        builder.appendPath("");
                    }
                    return builder.build();
                }
            }
        } else if ("file".equals(source.getScheme())) {
            return source;
        }
        return null;
    }

    private static boolean deleteLocalFile(File file) {
        // On API 23 and later, a file the process cannot write goes through
        // CDisplayApp.deleteTreeFile, whose result is returned; below 23 that route is used for
        // removable storage instead. Any other file is handed to the task host and reported as
        // deleted without checking.
        if (Build.VERSION.SDK_INT >= 23 ? !file.canWrite() : Environment.isExternalStorageRemovable(file)) {
            return CDisplayApp.deleteTreeFile(file);
        }
        CDisplayApp.getTaskHost().deleteFile(file);
        return true;
    }

    /**
     * The volumes list is only consulted on the first resolution. A null result is not cached, so
     * resolution is retried on the next call.
     */
    private File resolveFile(List volumes) {
        if (this.cachedFile == null) {
            this.cachedFile = resolveToFile(CDisplayApp.getInstance(), this.rootUri, volumes);
        }
        return this.cachedFile;
    }

    private static void appendSegments(Builder builder, String str) {
        // '%' and '#' are escaped before Uri.parse so that a literal percent sign is not decoded
        // and '#' does not start a fragment. For example, "a#b" would otherwise parse as path "a"
        // with fragment "b". The decoded segments are then appended one by one, letting Builder
        // encode them once.
        String escapedPath = str.replace("%", "%25").replace("#", "%23");
        Iterator it = Uri.parse(escapedPath).getPathSegments().iterator();
        while (it.hasNext()) {
            builder.appendPath((String) it.next());
        }
    }

    /**
     * Takes the document id from a document URI, or the tree id from a tree URI, and turns its
     * "volume:path" form into a media: URI. appendSlash marks the result as a directory so that it
     * can serve as a string prefix.
     */
    public static Uri toMediaUri(Uri source, boolean appendSlash) {
        String id;
        if (UriFiles.isDocumentUri(source)) {
            id = DocumentsContract.getDocumentId(source);
        } else {
            id = DocumentsContract.getTreeDocumentId(source);
        }
        return buildMediaUri(id, appendSlash);
    }

    /**
     * Returns only the path of the file: form, or null when toFileUri cannot map the URI.
     */
    public static String resolvePath(Context context, Uri source, List volumes) {
        Uri uri = toFileUri(context, source, volumes);
        return uri != null ? uri.getPath() : null;
    }

    public static boolean requiresTreeAccess(Context context, Uri source) {
        // Returns true only on API 30 and later, for a media URI, when all-files access is missing
        // and no persisted grant covers the URI by string prefix. The trailing slash added to each
        // grant keeps a grant for "/Comics" from matching "/Comics2".
        if (Build.VERSION.SDK_INT >= 30 && UriUtils.isMediaUri(source) && !ExternalStorageAccess.hasAllFilesAccess()) {
            List permissions = context.getContentResolver().getPersistedUriPermissions();
            for (int i = 0; i < permissions.size(); i++) {
                Uri persistedUri = toMediaUri(((UriPermission) permissions.get(i)).getUri(), true);
                if (source.toString().startsWith(persistedUri.toString())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same mapping as toFileUri, wrapped in a File; null when the URI cannot be mapped.
     */
    public static File resolveToFile(Context context, Uri source, List volumes) {
        Uri fileUri = toFileUri(context, source, volumes);
        if (fileUri != null) {
            return new File(fileUri.getPath());
        }
        return null;
    }

    private static Uri buildMediaUri(String volumeAndPath, boolean appendSlash) {
        int colon = volumeAndPath.indexOf(':');
        Builder builder = new Builder();
        builder.scheme("media");
        if (colon >= 0) {
            builder.authority(volumeAndPath.substring(0, colon));
            appendSegments(builder, volumeAndPath.substring(colon + 1));
        } else {
            builder.authority(volumeAndPath);
        }
        if (appendSlash) {
            builder.appendPath("");
        }
        return builder.build();
    }

    private static boolean deleteDocumentSafe(Context context, Uri source) {
        // Any provider failure, such as a missing grant, is reported as false rather than thrown.
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), source);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Works depth first, removing children before their directory. The first failure stops the
     * walk and returns false, leaving the remaining entries in place. Each path's thumbnail is
     * evicted before that path is deleted.
     */
    private static boolean deleteRecursive(File file) {
        CDisplayApp app = CDisplayApp.getInstance();
        if (file.isDirectory()) {
            String[] names = file.list();
            // list() gives null for an unreadable directory; then only the directory itself is
            // attempted.
            if (names != null) {
                for (String name : names) {
                    File child = new File(file, name);
                    if (child.isDirectory()) {
                        if (!deleteRecursive(child)) {
                            return false;
                        }
                    } else {
                        app.evictThumbnail(child.getPath());
                        if (!deleteLocalFile(child)) {
                            return false;
                        }
                    }
                }
            }
        }
        app.evictThumbnail(file.getPath());
        return deleteLocalFile(file);
    }

    public static int existsAt(Context context, Uri source, List volumes) {
        // With file access, returns 1 or 0 from a File existence check; otherwise the value comes
        // from UriFiles.checkHasContent on the document URI.
        if (UriUtils.hasFileAccess()) {
            File file = resolveToFile(context, source, volumes);
            return file != null && file.exists() ? 1 : 0;
        } else {
            return UriFiles.checkHasContent(context,
                    buildTreeDocumentUri(source));
        }
    }

    /**
     * The document URI depends on the persisted grants at the time of the first call and is not
     * rebuilt afterwards.
     */
    private Uri getTreeUri() {
        if (this.treeUri == null) {
            this.treeUri = buildTreeDocumentUri(this.rootUri);
        }
        return this.treeUri;
    }

    private void loadMetadata() {
        // With file access, reads File attributes; otherwise runs one SAF query for the MIME type,
        // time and size. If the File cannot be resolved, or the query fails or returns no usable
        // row, infoLoaded stays false and the fields keep their previous values.
        if (!this.infoLoaded) {
            if (UriUtils.hasFileAccess()) {
                File file = resolveFile(null);
                if (file != null) {
                    this.isDirectory = file.isDirectory();
                    this.lastModified = file.lastModified();
                    // Directories always report size 0.
                    if (this.size <= 0 && !this.isDirectory) {
                        this.size = file.length();
                    } else {
                        this.size = 0;
                    }
                    this.hidden = file.isHidden();
                    this.infoLoaded = true;
                }
            } else {
                ContentResolver resolver = CDisplayApp.getInstance().getContentResolver();
                Cursor cursor = null;
                try {
                    cursor = resolver.query(getTreeUri(),
                            new String[]{"mime_type", "last_modified", "_size"},
                            null, null, null);
                    // A row whose MIME type is null is treated as a failed lookup, since the type
                    // cannot be decided.
                    if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                        this.isDirectory = "vnd.android.document/directory".equals(cursor.getString(0));
                        this.lastModified = cursor.getLong(1);
                        if (this.size <= 0 && !this.isDirectory) {
                            this.size = cursor.getLong(2);
                        } else {
                            this.size = 0;
                        }
                        // The SAF route has no hidden attribute, so hidden is false; listing
                        // filters dot-names on its own.
                        this.hidden = false;
                        this.infoLoaded = true;
                    }
                } catch (Exception e) {
                } finally {
                    closeQuietly(cursor);
                }
            }
        }
    }

    // Maps a media: URI to a document URI under the deepest persisted tree grant that covers it.
    public static Uri buildTreeDocumentUri(Uri source) {
        ContentResolver resolver = CDisplayApp.getInstance().getContentResolver();
        List permissions = resolver.getPersistedUriPermissions();
        Uri bestPermission = null;
        for (int i = 0; i < permissions.size(); i++) {
            Uri permUri = toMediaUri(((UriPermission) permissions.get(i)).getUri(), true);
            if (source.toString().startsWith(permUri.toString())
                    && (bestPermission == null || bestPermission.getPath().length() < permUri.getPath().length())) {
                bestPermission = permUri;
            }
        }

        // A path that is missing, empty or ends in '/' denotes a directory. Otherwise the last
        // segment is a file and, without a grant, is left out of the tree id.
        boolean hasTrailingSlash = true;
        String sourcePath = source.getPath();
        if (sourcePath != null && !sourcePath.isEmpty() && sourcePath.charAt(sourcePath.length() - 1) != '/') {
            hasTrailingSlash = false;
        }
        List pathSegments = source.getPathSegments();
        int segmentCount = pathSegments.size();

        int dirSegmentCount = 0;
        StringBuilder docIdBuilder = new StringBuilder();
        String authority = source.getAuthority();
        docIdBuilder.append(authority);
        docIdBuilder.append(':');
        // With a grant, the tree id is exactly the grant's volume and path. Without one, it is the
        // source's parent directory, or the source itself when it ends in a slash.
        if (bestPermission != null) {
            List permSegments = bestPermission.getPathSegments();
            for (int i = 0; i < permSegments.size(); i++) {
                if (i > 0) {
                    docIdBuilder.append("/");
                }
                docIdBuilder.append((String) permSegments.get(i));
                dirSegmentCount++;
            }
        } else {
            int limit = hasTrailingSlash ? segmentCount : segmentCount - 1;
            for (int i = 0; i < limit; i++) {
                if (i > 0) {
                    docIdBuilder.append("/");
                }
                docIdBuilder.append((String) pathSegments.get(i));
            }
            // Math.max covers a file-style path with no segments, where limit would be -1.
            dirSegmentCount = Math.max(limit, 0);
        }
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("content").authority("com.android.externalstorage.documents").appendPath("tree").appendPath(docIdBuilder.toString());
        for (int i = dirSegmentCount; i < segmentCount; i++) {
            if (i > 0) {
                docIdBuilder.append("/");
            }
            docIdBuilder.append((String) pathSegments.get(i));
        }
        uriBuilder.appendPath("document").appendPath(docIdBuilder.toString()).build();
        return uriBuilder.build();
    }

    public static Uri fromFileUri(Context context, Uri source, List volumes) {
        if ("file".equals(source.getScheme())) {
            String path = source.getPath();
            if (path != null) {
                Builder builder = new Builder();
                builder.scheme("media").authority("");
                MediaVolumes.Volume volume = MediaVolumes.findVolumeForPath(context, path, volumes);
                if (volume != null) {
                    String volumeId = volume.getUuid();
                    if (volumeId == null) {
                        builder.authority("primary");
                        appendSegments(builder, path.substring(volume.getPath2().length()));
                        // A trailing slash on the file path is kept as a directory marker.
                        if (path.charAt(path.length() - 1) == '/') {
                            builder.appendPath("");
                        }
                        return builder.build();
                    }
                    builder.authority(volumeId);
                    appendSegments(builder, path.substring(volume.getPath2().length()));
                    if (path.charAt(path.length() - 1) == '/') {
                        builder.appendPath("");
                    }
                    return builder.build();
                }
                Matcher matcher = VOLUME_ID_PATTERN.matcher(path);
                if (matcher.find()) {
                    String volumePath = matcher.group();
                    // Strips the surrounding slashes from the match, leaving the bare volume id as
                    // authority.
                    builder.authority(volumePath.substring(1, volumePath.length() - 1));
                    appendSegments(builder, path.substring(matcher.end()));
                    if (path.charAt(path.length() - 1) == '/') {
                        builder.appendPath("");
                    }
                    return builder.build();
                }
            }
        } else if ("media".equals(source.getScheme())) {
            return source;
        }
        return null;
    }

    private static void closeQuietly(AutoCloseable closeable) {
        // Close failures are ignored unless they are RuntimeExceptions, which propagate.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean isHidden() {
        // Triggers the lazy metadata load before answering.
        loadMetadata();
        return this.hidden;
    }

    @Override
    public InputStream openStream(String str, long j, boolean z) {
        // Only the SAF route opens a stream here, reading child str of this location through its
        // document URI. With file access the result is null, and any failure also gives null.
        if (UriUtils.hasFileAccess()) {
            return null;
        }
        try {
            return UriFiles.openInputStream2(CDisplayApp.getInstance(),
                    buildTreeDocumentUri(this.rootUri.buildUpon().appendPath(str).build()));
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public Object getRawFile() {
        // Returns a File with file access and the document Uri otherwise, so callers must check
        // which type they got.
        if (UriUtils.hasFileAccess()) {
            return resolveFile(null);
        }
        return getTreeUri();
    }

    @Override
    public boolean delete() {
        // Uses the recursive File delete with file access; otherwise one DocumentsContract delete
        // on the document URI.
        if (UriUtils.hasFileAccess()) {
            return deleteRecursive(resolveFile(null));
        }
        return deleteDocumentSafe(CDisplayApp.getInstance(), getTreeUri());
    }

    @Override
    public long getSize() {
        loadMetadata();
        return this.size;
    }

    @Override
    public String getDirectoryPath() {
        // The path within the volume, without the authority.
        return this.rootUri.getPath();
    }

    @Override
    public String getName() {
        return getFileName();
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public List list(Context context, boolean showFiles, boolean showFolders, boolean showImages, boolean showHidden, Object volumeCache) {
        ArrayList entries = new ArrayList();
        if (UriUtils.hasFileAccess()) {
            List volumes;
            // A List passed as volumeCache is reused instead of querying MediaVolumes on each
            // call.
            if (volumeCache instanceof List) {
                volumes = (List) volumeCache;
            } else {
                volumes = MediaVolumes.listVolumes(context);
            }
            File self = resolveFile(volumes);
            String[] names = self.list();
            if (names != null) {
                // When showImages is set, only subdirectories are kept, and they are built without
                // a File, so their metadata is resolved again on demand.
                if (showImages) {
                    for (String name : names) {
                        File child = new File(self, name);
                        if (!child.isDirectory()) {
                            continue;
                        }
                        Uri mediaUri = fromFileUri(context, UriFiles.fileToUri(child), volumes);
                        if (mediaUri == null) {
                            continue;
                        }
                        SafFile safFile = new SafFile(mediaUri);
                        if (ComicDatabase.isVisible(safFile, showFiles, showFolders, showHidden)) {
                            entries.add(safFile);
                        }
                    }
                } else {
                    for (String name : names) {
                        File child = new File(self, name);
                        Uri mediaUri = fromFileUri(context, UriFiles.fileToUri(child), volumes);
                        if (mediaUri == null) {
                            continue;
                        }
                        // Passing the child File saves re-resolving the path when its metadata is
                        // read.
                        SafFile safFile = new SafFile(mediaUri, child);
                        if (ComicDatabase.isVisible(safFile, showFiles, showFolders, showHidden)) {
                            entries.add(safFile);
                        }
                    }
                }
            }
        } else {
            ContentResolver resolver = CDisplayApp.getInstance().getContentResolver();
            Uri docTree = getTreeUri();
            Uri parentUri = DocumentsContract.buildChildDocumentsUriUsingTree(docTree, DocumentsContract.getDocumentId(docTree));
            Cursor cursor = null;
            try {
                cursor = resolver.query(parentUri,
                        new String[]{"document_id", "mime_type", "_size", "last_modified"},
                        null, null, null);
                while (cursor.moveToNext()) {
                    String docId = cursor.getString(0);
                    boolean isDir = "vnd.android.document/directory".equals(cursor.getString(1));
                    // The document id becomes a media URI, with a trailing slash for directories,
                    // matching the other directory URIs.
                    Uri entryUri = buildMediaUri(docId, isDir);
                    String lastSegment = entryUri.getLastPathSegment();
                    if (lastSegment != null && (showHidden || !lastSegment.startsWith("."))) {
                        // Row values are passed in so the entry needs no further query for type,
                        // size or time.
                        SafFile entry = new SafFile(entryUri, isDir, cursor.getLong(2), cursor.getLong(3));
                        // Directories are always added; other entries only when showImages is off
                        // and ComicDatabase.isVisible accepts them.
                        if ((!showImages && ComicDatabase.isVisible(entry, showFiles, showFolders, showHidden)) || isDir) {
                            entries.add(entry);
                        }
                    }
                }
            } catch (SecurityException e) {
                // Only SecurityException propagates; any other failure ends the listing with the
                // entries collected so far.
                throw e;
            } catch (Exception e) {
            } finally {
                closeQuietly(cursor);
            }
        }
        return entries;
    }

    @Override
    public void setListener(ProgressListener listener) {
        // On the SAF route, reports the name of each non-dot image file in the folder with one
        // onProgress(name, -1, 0, 0) call. With file access nothing is reported, and every error
        // is swallowed.
        if (!UriUtils.hasFileAccess()) {
            ContentResolver resolver = CDisplayApp.getInstance().getContentResolver();
            Uri docTree = getTreeUri();
            Uri parentUri = DocumentsContract.buildChildDocumentsUriUsingTree(docTree, DocumentsContract.getDocumentId(docTree));
            Cursor cursor = null;
            try {
                cursor = resolver.query(parentUri,
                        new String[]{"document_id", "mime_type", "_size", "last_modified"},
                        null, null, null);
                while (cursor.moveToNext()) {
                    String docId = cursor.getString(0);
                    String lastSegment = buildMediaUri(docId, "vnd.android.document/directory".equals(cursor.getString(1))).getLastPathSegment();
                    if (lastSegment != null && !lastSegment.startsWith(".") && MediaUtils.isImageFile(lastSegment)) {
                        listener.onProgress(lastSegment, -1, 0, 0);
                    }
                }
            } catch (Throwable e) {
            } finally {
                closeQuietly(cursor);
            }
        }
    }

    @Override
    public int getFileType() {
        // Returns 0 for the primary volume and 1 for any other authority.
        return !"primary".equals(this.rootUri.getAuthority()) ? 1 : 0;
    }

    @Override
    public Uri getUri() {
        return this.rootUri;
    }

    @Override
    public String getFileName() {
        String sn = this.rootUri.getLastPathSegment();
        // A volume root has no last segment, so its authority serves as its name.
        return sn == null || sn.isEmpty() ? this.rootUri.getAuthority() : sn;
    }

    @Override
    public boolean isDirectory() {
        loadMetadata();
        return this.isDirectory;
    }

    @Override
    public int getIconResource(boolean directory) {
        return directory ? R.drawable.filetype_dir : super.getIconResource(false);
    }

    @Override
    public long getLastModified() {
        loadMetadata();
        return this.lastModified;
    }

    // Checks once whether the folder holds more than one image and no folders or books; keeps their total size.
    @Override
    public boolean canRename(boolean showHidden, boolean showImages) {
        int i = 0;
        // The result is cached in multiState, so the check runs at most once per instance.
        if (this.multiState == -1) {
            if (UriUtils.hasFileAccess()) {
                // With file access the decision comes from MediaUtils.getSingleBookSize; a
                // positive result marks a multi-image book and replaces size.
                long bookSize = MediaUtils.getSingleBookSize(resolveFile(null).getPath(), showHidden, showImages);
                if (bookSize > 0) {
                    this.multiState = 1;
                    this.size = bookSize;
                } else {
                    this.multiState = 0;
                }
            } else {
                ContentResolver resolver = CDisplayApp.getInstance().getContentResolver();
                Uri docTree = getTreeUri();
                Uri parentUri = DocumentsContract.buildChildDocumentsUriUsingTree(docTree, DocumentsContract.getDocumentId(docTree));
                Cursor cursor = null;
                try {
                    cursor = resolver.query(parentUri,
                            new String[]{"document_id", "mime_type", "_size"},
                            null, null, null);
                    int imageCount = 0;
                    int otherCount = 0;
                    long totalSize = 0;
                    while (cursor.moveToNext()) {
                        String docId = cursor.getString(0);
                        boolean isDir = "vnd.android.document/directory".equals(cursor.getString(1));
                        String lastSegment = buildMediaUri(docId, isDir).getLastPathSegment();
                        if (lastSegment != null && !lastSegment.startsWith(".")) {
                            String ext = MediaUtils.getExtension(lastSegment);
                            // Any subfolder or book file disqualifies the folder at once;
                            // imageCount is zeroed so that the test below fails.
                            if (isDir || MediaUtils.isBookExtension(ext, showHidden, showImages)) {
                                imageCount = 0;
                                break;
                            }
                            // Sizes of all counted files, images or not, go into the total.
                            totalSize += cursor.getLong(2);
                            if (MediaUtils.isImageExtension(ext)) {
                                imageCount++;
                            } else {
                                otherCount++;
                            }
                            // Stops after ten non-image files when no image has been seen, so a
                            // folder of many non-image files ends the scan early.
                            if (imageCount == 0 && otherCount == 10) {
                                break;
                            }
                        }
                    }
                    // At least two images are required; a single image gives 0.
                    if (imageCount > 1) {
                        this.multiState = 1;
                        this.size = totalSize;
                    } else {
                        this.multiState = 0;
                    }
                } catch (Throwable e) {
                    // Any error, including a null cursor, records 0, so the query is not retried.
                    this.multiState = 0;
                } finally {
                    closeQuietly(cursor);
                }
            }
        }
        if (this.multiState == 1) {
            i = 1;
        }
        return i != 0;
    }
}
