package app.comics;

import app.content.ExternalStorageAccess;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import app.content.CDisplayApp;
import app.media.NameUuids;
import app.bitmap.ImageSource;
import app.tls.FtpConnection;

import com.galdenor.cdisplay.MainApplication;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.imaging.MediaUtils;
import com.galdenor.cdisplay.database.NetBufferAccess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scheme-based helpers for the URIs the app handles (file, media, content, smb, ftp, ftps, app).
 */
public abstract class UriUtils {

    /**
     * Greedy from the first ':' to the last '@', so "user:p@ss@host" becomes "user@host"; an
     * authority with no '@', such as "host:21", never matches and is returned as is.
     */
    private static final Pattern CREDENTIAL_PATTERN = Pattern.compile(":.*@");

    /**
     * Filled by initSource: the entry opened for the URI and, for FTP, the session it uses.
     */
    public static class OpenState {
        FtpFileBase src;
        Object session;
    }

    /** Does nothing in this build. */
    public static void setup(Context ctx) {
    }

    /** Returns the URI unchanged. */
    public static Uri normalizeUri(Uri input) {
        return input;
    }

    /** Returns the URI unchanged. */
    public static Uri toCanonicalUri(Uri uri) {
        return uri;
    }

    /** True when the scheme is "file" or "media". */
    public static boolean isLocalScheme(String scheme) {
        return "media".equals(scheme) || "file".equals(scheme);
    }

    /** Always false in this build. */
    public static boolean isRestricted(Uri uri) {
        return false;
    }

    /**
     * Return {@code 1} when a file: URI exists, the SAF result for media: URIs, and {@code 0}
     * for every other scheme.
     */
    public static int checkExists(Context ctx, Uri uri, List sublist) {
        // The scheme must be non-null, because a switch on a null String throws
        // NullPointerException.
        switch (uri.getScheme()) {
            case "file":
                return new File(uri.getPath()).exists() ? 1 : 0;
            case "media":
                return SafFile.existsAt(ctx, uri, sublist);
            default:
                return 0;
        }
    }

    /** Always false in this build. */
    public static boolean isOffline(Uri uri) {
        return false;
    }

    /** Always true in this build. */
    public static boolean isReadable(Uri uri) {
        return true;
    }

    /** Always null in this build. */
    public static ImageSource getFile(Uri uri, int openMode, long length) {
        return null;
    }

    /** Display name: last path segment for local URIs, host name otherwise. */
    public static String getDisplayName(Uri uri) {
        if (isLocal(uri)) {
            return uri.getLastPathSegment();
        } else {
            return uri.getHost();
        }
    }

    /** Scheme-specific sub-icon resource. */
    public static int getIconResForScheme(String scheme) {
        switch (scheme) {
            case "file":
            case "media":
                return R.drawable.play_sub_icon_local;
            case "ftp":
            case "ftps":
            case "smb":
                return R.drawable.scheme_network;
            default:
                return 0;
        }
    }

    /** Scheme-specific icon resource for a URI. */
    public static int getIconRes(Uri uri) {
        switch (uri.getScheme()) {
            case "ftp":
                return R.drawable.play_sub_icon_ftp;
            case "ftps":
                return R.drawable.play_sub_icon_ftps;
            case "smb":
                return R.drawable.play_sub_icon_smb;
            default:
                return R.drawable.play_sub_icon_local;
        }
    }

    /** Always true in this build. */
    public static boolean isCacheable(Uri uri) {
        return true;
    }

    /** Whether the URI is not a local (file or media) URI. */
    public static boolean isRemote(Uri uri) {
        return !isLocal(uri);
    }

    /** Always null in this build. */
    public static Object findChild(Uri parent, String name) {
        return null;
    }

    /** Whether a folder at this address can get a cover: local media and SMB folders can. */
    public static boolean supportsThumbnails(Uri uri) {
        return isMediaUri(uri) || isSmbUri(uri);
    }

    /** Whether the address can stand in a GLOB pattern: it holds none of GLOB's special characters. */
    public static boolean supportsGlob(Uri uri) {
        String path = buildUriString(uri, true, false, false);
        return path.indexOf('*') < 0 && path.indexOf('?') < 0 && path.indexOf('[') < 0;
    }

    /** Always true in this build. */
    public static boolean isAllowed(Uri uri) {
        return true;
    }

    /** Always false in this build. */
    public static boolean isExpired(long lastModified, Uri uri) {
        return false;
    }

    /** Whether the scheme is one of the network schemes (ftp, ftps, smb). */
    public static boolean isNetworkScheme(Uri uri) {
        switch (uri.getScheme()) {
            case "ftp":
            case "ftps":
            case "smb":
                return true;
            default:
                return false;
        }
    }

    /** Whether this is a `content:` URI. */
    public static boolean isContent(Uri uri) {
        return "content".equals(uri.getScheme());
    }

    /** Whether this URI's scheme is recognized by this build. */
    public static boolean isSupportedScheme(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        switch (scheme) {
            case "file":
            case "media":
            case "content":
            case "ftp":
            case "ftps":
            case "smb":
                return true;
            default:
                return false;
        }
    }

    /** Whether this is an `smb:` URI. */
    public static boolean isSmbScheme(Uri uri) {
        return "smb".equals(uri.getScheme());
    }

    /** Whether this is an `smb:` URI. */
    public static boolean isSmbUri(Uri uri) {
        return "smb".equals(uri.getScheme());
    }

    /** Whether this is a `file:` URI. */
    public static boolean isFileUri(Uri uri) {
        return isFileScheme(uri.getScheme());
    }

    /** Whether this URI uses the `separator` scheme. */
    public static boolean isSeparatorUri(Uri uri) {
        return "separator".equals(uri.getScheme());
    }

    /** True below Android 11, otherwise whether the file can be accessed. */
    public static boolean isWritable(File target) {
        // API 30 is Android 11; below it the file is reported writable without being checked.
        return Build.VERSION.SDK_INT < 30 || StoragePermissions.hasAllFilesAccess(target);
    }

    /** Release an FTP session handed back by initSource. */
    public static void reportError(Object session) {
        if (session instanceof FtpConnection) {
            CDisplayApp.getTaskHost().releaseFtpClient((FtpConnection) session);
        }
    }

    /** Whether this is a `media:` URI. */
    public static boolean isMediaUri(Uri uri) {
        return "media".equals(uri.getScheme());
    }

    /** Remove the password from an authority string ("user:pass@host" → "user@host"). */
    public static String maskCredentials(String authority) {
        if (authority == null) return null;
        Matcher m = CREDENTIAL_PATTERN.matcher(authority);
        if (m.find()) {
            // Replacing the whole match with "@" keeps the user name and drops the colon and
            // password.
            return m.replaceFirst("@");
        }
        return authority;
    }

    /** No scheme needs a permission prompt, so the action runs immediately. */
    public static void runWithPermission(Context ctx, Uri uri, boolean interactive,
                              Runnable onAllowed, Runnable notFound) {
        onAllowed.run();
    }

    /** Returns true for `media:` and `file:` URIs. */
    public static boolean isLocal(Uri uri) {
        String scheme = uri.getScheme();
        return "media".equals(scheme) || "file".equals(scheme);
    }

    /** Title for an `app:` URI, or the last path segment for other schemes. */
    public static String getTitle(Context ctx, Uri uri) {
        switch (uri.getScheme()) {
            case "app": {
                Resources res = ctx.getResources();
                switch (uri.getHost()) {
                    case "favorites": return res.getString(R.string.comics_favorites_title);
                    case "unread":    return res.getString(R.string.comics_unread_title);
                    case "reading":   return res.getString(R.string.comics_reading_title);
                    case "read":      return res.getString(R.string.comics_read_title);
                    case "series": {
                        String seg = uri.getLastPathSegment();
                        return seg != null ? seg : res.getString(R.string.comics_multi_series_title);
                    }
                    case "download":  return res.getString(R.string.downloads_title);
                    case "folder": {
                        String seg = uri.getLastPathSegment();
                        return seg != null ? seg : res.getString(R.string.comics_folder_title);
                    }
                    case "settings": return res.getString(R.string.settings_title);
                }
                return null;
            }
            default:
                return uri.getLastPathSegment();
        }
    }

    /**
     * Build the string form of a URI. File URIs are returned as they are; for other URIs the
     * user info is stripped from the authority unless {@code withUserInfo} is set.
     */
    public static String buildUriString(Uri uri, boolean directory, boolean withQuery, boolean withUserInfo) {
        // Worked out before the file check so that a directory flag or a path already ending in
        // '/' both keep the slash in the rebuilt form.
        boolean trailingSlash = directory | uri.getPath().endsWith("/");
        if (isFileUri(uri)) {
            return uri.toString();
        }
        String userInfo = uri.getUserInfo();
        if (userInfo != null && !userInfo.isEmpty()) {
            if (withUserInfo) {
                // The raw authority is kept, so a password in the user info stays in the result.
                return rebuildUri(uri.buildUpon().encodedAuthority(uri.getAuthority()).build(), trailingSlash, withQuery, false);
            }
            // Everything up to the last '@' is dropped, so "u:p@host:21" keeps only "host:21".
            return rebuildUri(uri.buildUpon().encodedAuthority(stripUserInfo(uri.getAuthority())).build(), trailingSlash, withQuery, false);
        }
        return rebuildUri(uri, trailingSlash, withQuery, false);
    }

    /**
     * The flags append a trailing '/', copy the query, and mask the password in the authority.
     */
    protected static String rebuildUri(Uri uri, boolean trailingSlash, boolean withQuery, boolean maskPassword) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(uri.getScheme())
                .encodedAuthority(maskPassword ? maskCredentials(uri.getAuthority()) : uri.getAuthority());
        List<String> segments = uri.getPathSegments();
        if (segments != null) {
            if (segments.size() == 0) {
                return builder.toString() + "/";
            }
            for (int i = 0; i < segments.size(); ++i) {
                // getPathSegments decodes each segment and Uri.encode encodes it again, so a '/'
                // inside a segment comes back as %2F and does not split it.
                builder.appendEncodedPath(Uri.encode(segments.get(i)));
            }
            if (trailingSlash) {
                // Appending an empty segment to a path that does not end in '/' leaves the string
                // ending in '/'.
                builder.appendPath("");
            }
            if (withQuery) {
                builder.encodedQuery(uri.getEncodedQuery());
            }
        }
        return builder.toString();
    }

    /** Open the entry for a URI into {@code state}; returns false when the scheme is not handled or opening fails. */
    public static boolean initSource(ComicDatabase db, Uri uri, OpenState state, Object expected, boolean reuse) {
        switch (uri.getScheme()) {
            case "media": {
                state.src = new SafFile(uri);
                return true;
            }
            case "ftp":
            case "ftps": {
                try {
                    // With reuse set, no session is opened and state.session is not touched, so
                    // the caller has nothing to release.
                    if (reuse) {
                        state.src = new FtpFile(uri, 0L, 0L, true);
                        return true;
                    }
                    FtpConnection session = CDisplayApp.getTaskHost().openFtpClient(uri);
                    if (session != null) {
                        // The caller owns this session and hands it back through reportError.
                        state.session = session;
                        state.src = new FtpFile(uri, session);
                        return true;
                    }
                } catch (IOException ex) {}
                return false;
            }
            case "smb": {
                state.src = new NetFileEntry(uri);
                return true;
            }
        }
        // file and content URIs are not opened here and return false.
        return false;
    }

    /** Buffered access for `smb:` URIs; null for every other scheme. */
    public static NetBufferAccess getBufferAccess(Uri uri) {
        String scheme = uri.getScheme();
        if ("smb".equals(scheme)) {
            return NetFileEntry.openBuffer(uri);
        }
        return null;
    }

    /** Ask for storage access: all-files access for file URIs, the SAF tree picker for media URIs. */
    public static void requestFileAccess(Fragment fragment, Uri uri, int requestCode) {
        if (uri == null || uri.getScheme() == null) return;
        switch (uri.getScheme()) {
            case "file": {
                // On Android 11 and later, file paths need the all-files access permission; when
                // it is missing, the system settings page for this package is opened.
                if (Build.VERSION.SDK_INT >= 30 && !ExternalStorageAccess.hasAllFilesAccess()) {
                    final Context ctx = fragment.getActivity();
                    if (ctx != null) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
                        try {
                            fragment.startActivityForResult(intent, requestCode);
                        } catch (ActivityNotFoundException ex) {
                            // Some devices have no activity for this settings action, so the user
                            // gets a generic error instead of a crash.
                            CDisplayApp.postErrorToast(R.string.errmsg_generic);
                        }
                    }
                }
                break;
            }
            case "media": {
                // EXTRA_INITIAL_URI needs API 26, so older devices never see the picker.
                if (Build.VERSION.SDK_INT >= 26) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Persistable and prefix grants let the chosen tree stay accessible after
                    // restarts, and for every document under it, once the result handler takes the
                    // grant.
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, SafFile.buildTreeDocumentUri(uri));
                    try {
                        fragment.startActivityForResult(intent, requestCode);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    /** True below Android 11 or when all-files access has been granted. */
    public static boolean hasFileAccess() {
        if (Build.VERSION.SDK_INT < 30 || ExternalStorageAccess.hasAllFilesAccess())
            return true;
        return false;
    }

    /**
     * Copy a URI's bytes to {@code target}. SMB folders are exported as a whole; everything
     * else is streamed. Returns true on success.
     */
    public static boolean copyUriToFile(Uri item, Uri target, MediaUtils.CopyProgressListener lis) {
        ComicDatabase db = ComicDatabase.getInstance(CDisplayApp.getInstance());
        try {
            if (isSmbUri(item)) {
                // Only an SMB path ending in '/' is treated as a folder and exported as a zip; SMB
                // files take the streaming path below.
                if (item.getPath().endsWith("/")) {
                    return NetFileEntry.exportToZip(item, target, lis) != false;
                }
            }
            // The stored length is passed to the copy as its expected size.
            long length = db.getLength(item);
            try (InputStream is = openStream(item)) {
                return MediaUtils.copyStreamToFile(null, is, length, target, lis) != null;
            }
        } catch (Throwable t) {
            return false;
        }
    }

    /** Open a stream on a leaf URI for read-only consumption. */
    public static InputStream openStream(Uri uri) {
        String scheme = uri.getScheme();
        if ("smb".equals(scheme)) {
            return NetFileEntry.openUriStream(uri);
        } else if ("ftp".equals(scheme) || "ftps".equals(scheme)) {
            return FtpFile.openInputStream(uri);
        } else {
            // Schemes other than smb, ftp and ftps go through a file descriptor; null is returned
            // when none can be opened.
            ParcelFileDescriptor pfd = CDisplayApp.openUriDescriptor(uri);
            if (pfd != null) {
                return new ParcelFileDescriptor.AutoCloseInputStream(pfd);
            }
        }
        return null;
    }

    /** Whether the scheme is "file". */
    public static boolean isFileScheme(String s) {
        return "file".equals(s);
    }

    /** Strip the user-info portion of an authority ("user:pass@host" → "host"). */
    public static String stripUserInfo(String authority) {
        if (authority != null) {
            // The last '@' is used so that an '@' inside the password does not leave part of the
            // user info behind.
            int idx = authority.lastIndexOf('@');
            if (idx >= 0) {
                return authority.substring(idx + 1);
            }
        }
        return authority;
    }

    /**
     * Only URIs whose path ends in '/' can yield an entry; a media folder gives a SafFile only
     * while all-files access is missing, and every other case gives null.
     */
    public static FtpFileBase getDirectoryEntry(Uri uri, boolean tabWidgetOnly) {
        if (uri.getPath().endsWith("/")) {
            switch (uri.getScheme()) {
                case "media":
                    if (!hasFileAccess())
                        return new SafFile(uri);
                    break;
                case "smb":
                    return new NetFileEntry(uri);
            }
        }
        return null;
    }

    /**
     * Add an entry for the URI to {@code items}. Network URIs are remapped through the stored
     * locations, which are loaded when {@code sl} is null; the list used is returned.
     */
    public static List collectEntries(ComicDatabase db, List sl, List items, Uri uri, long length, long lastModified) {
        switch (uri.getScheme()) {
            case "media": {
                items.add(new SafFile(uri, false, length, lastModified));
                break;
            }
            case "ftp":
            case "ftps": {
                // The stored locations are loaded at most once; passing the returned list into the
                // next call avoids loading them again for each item.
                if (sl == null) {
                    sl = db.getLocations(false);
                }
                // Network URIs are rewritten against the stored locations before the entry is
                // built.
                uri = db.remapUri(uri, sl);
                items.add(new FtpFile(uri, length, lastModified, false));
                break;
            }
            case "smb": {
                if (sl == null) {
                    sl = db.getLocations(false);
                }
                uri = db.remapUri(uri, sl);
                items.add(new NetFileEntry(uri, length, lastModified));
                break;
            }
        }
        // For file and content URIs nothing is added and sl comes back as it was passed, possibly
        // still null.
        return sl;
    }

    /** Delete the cached folder cover of an entry and mark the entry for a new one. */
    public static void invalidateFolderCover(ComicDatabase.BookEntry entry) {
        MainApplication app = (MainApplication) CDisplayApp.getInstance();
        File coverDir = new File(app.getCacheDir(), "folders");
        // Without the cache folder there is no file to delete; only the in-memory map and the entry flag are updated.
        if (!coverDir.exists()) {
            app.folderCovers.remove(entry.feed.getUri().toString());
            entry.coverInvalidated = true;
            return;
        }
        // The cover file name comes from a UUID derived from the entry URI, so it stays the same
        // for the same URI.
        UUID uuid = NameUuids.fromUri(entry.feed.getUri(), true);
        File coverFile = new File(coverDir, uuid + ".webp");
        String key = entry.feed.getUri().toString();
        if (coverFile.exists()) {
            coverFile.delete();
            // The callback runs only when a cover file actually existed.
            app.onFolderCoverDeleted(key);
        }
        // The in-memory cover and the flag are updated even when no file was on disk.
        app.folderCovers.remove(key);
        entry.coverInvalidated = true;
    }
}
