/*
 * Represents one entry on an FTP server, addressed by a Uri, and answers size, timestamp and
 * directory queries lazily. The size, modified and dirFlag fields are either given up front,
 * filled from a listing entry, or filled on first use by resolveEntry. resolveEntry borrows a
 * pooled client from the task host and asks the server through MLST when it is supported;
 * otherwise it builds an FTPFile whose type depends only on a trailing slash. Directory listing
 * picks MLSD or plain LIST, then wraps each child and filters it through listChildren.
 * openInputStream hands back a transfer stream that owns the borrowed client until the stream is
 * closed.
 */
package app.comics;

import app.content.CDisplayApp;
import app.content.PageLoader;
import app.tls.FtpConnection;

import android.content.Context;
import android.net.Uri;

import com.galdenor.cdisplay.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Remote FTP file. The size, modified and dirFlag fields use -1 as "not yet known" and are filled
 * from the FTPFile on first use.
 */
public class FtpFile extends FtpFileBase {
    /**
     * 1 means directory, 0 means file, and -1 means not yet known.
     */
    private int dirFlag;
    /**
     * Stays null until a constructor or resolveEntry supplies it, and is reused after that.
     */
    private FTPFile entry;
    private long modified;
    private long size;
    private Uri uri;

    /**
     * Every value is known here, so the getters never contact the server. Only getRawFile still
     * triggers a lookup, because entry starts out null.
     */
    FtpFile(Uri uri, long size, long lastModified, boolean isDir) {
        this.entry = null;
        this.uri = uri;
        this.size = size;
        this.modified = lastModified;
        this.dirFlag = isDir ? 1 : 0;
    }

    FtpFile(Uri uri, FTPFile entry) {
        this.size = -1L;
        this.modified = -1L;
        this.dirFlag = -1;
        this.entry = entry;
        this.uri = Uri.withAppendedPath(uri, Uri.encode(entry.getName()));
    }

    /**
     * Looks up the entry right away on the given connection. It throws IOException, after
     * invalidating the connection, when no entry results.
     */
    FtpFile(Uri uri, FtpConnection client) throws IOException {
        this.entry = null;
        this.size = -1L;
        this.modified = -1L;
        this.dirFlag = -1;
        this.uri = uri;
        String path = uri.getPath();
        if (path == null || path.length() == 0) {
            path = "/";
        }
        try {
            // Without MLST, the server is not asked at all. The type is set to 1 (directory) when
            // the path ends in "/" and to 0 (file) otherwise.
            if (client.hasFeature("MLST")) {
                this.entry = client.getFileInfo(path);
            } else {
                this.entry = new FTPFile();
                this.entry.setType(path.endsWith("/") ? 1 : 0);
                this.entry.setName(path);
            }
        } catch (Throwable t) {
            client.invalidate();
            this.entry = null;
        }
        // This check also covers MLST returning null for a path the server does not report.
        if (this.entry == null) {
            client.invalidate();
            throw new IOException();
        }
    }

    /**
     * Returns null when the client cannot be opened or MLST finds nothing. Because entry stays
     * null in that case, the next call tries the lookup again.
     */
    private FTPFile resolveEntry() {
        if (this.entry == null) {
            PageLoader loader = CDisplayApp.getTaskHost();
            try {
                FtpConnection client = loader.openFtpClient(this.uri);
                try {
                    if (client.hasFeature("MLST")) {
                        this.entry = client.getFileInfo(this.uri.getPath());
                        if (this.entry == null) {
                            client.invalidate();
                        }
                    } else {
                        String path = this.uri.getPath();
                        if (path == null || path.length() == 0) {
                            path = "/";
                        }
                        this.entry = new FTPFile();
                        this.entry.setType(path.endsWith("/") ? 1 : 0);
                        this.entry.setName(path);
                    }
                } finally {
                    // The finally block returns the client to the loader even when the lookup
                    // throws.
                    loader.releaseFtpClient(client);
                }
            } catch (IOException e) {
                // an I/O failure leaves the entry unresolved
            }
        }
        return this.entry;
    }

    /**
     * A null array yields an empty list. With directoriesOnly set, only directory entries are kept
     * and the visibility filter is skipped. Otherwise every entry passes through
     * ComicDatabase.isVisible with the three flags.
     */
    private static List listChildren(Uri directoryUri, FTPFile[] children, boolean showFiles, boolean showHidden, boolean directoriesOnly, boolean includeKnownNames) {
        List result = new ArrayList();
        if (children != null) {
            int i = 0;
            if (directoriesOnly) {
                while (i < children.length) {
                    FTPFile e = children[i];
                    if (e.isDirectory()) {
                        result.add(new FtpFile(directoryUri, e));
                    }
                    i++;
                }
            } else {
                while (i < children.length) {
                    FtpFile file = new FtpFile(directoryUri, children[i]);
                    if (ComicDatabase.isVisible(file, showFiles, showHidden, includeKnownNames)) {
                        result.add(file);
                    }
                    i++;
                }
            }
        }
        return result;
    }

    /**
     * Any failure is printed and turned into a null return rather than thrown. Closing the stream
     * completes the transfer and releases the pooled client; without a stream it is released here.
     */
    public static InputStream openInputStream(Uri uri) {
        FtpConnection client = null;
        try {
            PageLoader loader = CDisplayApp.getTaskHost();
            client = loader.openFtpClient(uri);
            InputStream stream = client.retrieveStream(uri.getPath());
            // A null stream means no transfer started, so the client is handed back at once
            // instead of waiting for a close.
            if (stream == null) {
                loader.releaseFtpClient(client);
            }
            return stream;
        } catch (Throwable t) {
            t.printStackTrace();
            // The client is null when opening it failed; only a client that was actually obtained
            // is invalidated and released.
            if (client != null) {
                client.invalidate();
                CDisplayApp.getTaskHost().releaseFtpClient(client);
            }
            return null;
        }
    }

    @Override // app.comics.FtpFileBase
    public boolean isHidden() {
        return false;
    }

    @Override // app.comics.FtpFileBase
    public Object getRawFile() {
        return resolveEntry();
    }

    @Override // app.comics.FtpFileBase
    public boolean delete() {
        // Nothing is removed on the server here. A remote scan is queued for this Uri and true is
        // reported. isDirectory may itself trigger a server lookup.
        CDisplayApp.getTaskHost().queueRemoteScan(this.uri, isDirectory());
        return true;
    }

    @Override // app.comics.FtpFileBase
    public long getSize() {
        // A value of -1 marks the size as unknown.
        if (this.size < 0) {
            FTPFile found = resolveEntry();
            // Without an entry 0 is returned and the lookup is repeated on the next call.
            if (found == null) {
                return 0L;
            }
            this.size = found.getSize();
        }
        return this.size;
    }

    @Override // app.comics.FtpFileBase
    public String getName() {
        return getFileName();
    }

    @Override // app.comics.FtpFileBase
    public String getDirectoryPath() {
        // Both an empty path and a null path map to "/". Putting "".equals first keeps the test
        // null-safe.
        String path = this.uri.getPath();
        return ("".equals(path) || path == null) ? "/" : path;
    }

    @Override // app.comics.FtpFileBase
    public boolean isWritable() {
        return false;
    }

    @Override // app.comics.FtpFileBase
    public List list(Context context, boolean showFiles, boolean showHidden, boolean directoriesOnly, boolean includeKnownNames, Object client) {
        FTPFile[] children;
        FtpConnection ftp = (FtpConnection) client;
        try {
            if (ftp.hasFeature("MLSD")) {
                children = ftp.listMachineEntries(getDirectoryPath());
            } else {
                children = ftp.listEntries(getDirectoryPath());
            }
            return listChildren(this.uri, children, showFiles, showHidden, directoriesOnly, includeKnownNames);
        } catch (IOException e) {
            CDisplayApp.postMessage(e.getLocalizedMessage());
            return null;
        }
    }

    @Override // app.comics.FtpFileBase
    public int getFileType() {
        // Every FTP entry reports the fixed type code 2.
        return 2;
    }

    @Override // app.comics.FtpFileBase
    public Uri getUri() {
        return this.uri;
    }

    @Override // app.comics.FtpFileBase
    public String getFileName() {
        if (isRoot()) {
            return this.uri.getHost();
        }
        return this.uri.getLastPathSegment();
    }

    @Override // app.comics.FtpFileBase
    public boolean isDirectory() {
        // A failed lookup answers false without caching, so a later call asks the server again.
        if (this.dirFlag < 0) {
            FTPFile found = resolveEntry();
            if (found == null) {
                return false;
            }
            this.dirFlag = found.isDirectory() ? 1 : 0;
        }
        return this.dirFlag == 1;
    }

    @Override // app.comics.FtpFileBase
    public int getIconResource(boolean hasOpenFile) {
        // With hasOpenFile set, the root-location icon is returned before the root check. Server
        // roots get their own icon, and everything else uses the base class choice.
        if (hasOpenFile) {
            return R.drawable.ic_location_root;
        }
        if (isRoot()) {
            return R.drawable.ic_ftp_server;
        }
        return super.getIconResource(hasOpenFile);
    }

    @Override // app.comics.FtpFileBase
    public long getLastModified() {
        // A value of -1 marks the timestamp as unknown. It is also what callers receive until the
        // lookup succeeds.
        if (this.modified < 0) {
            FTPFile found = resolveEntry();
            Calendar time = found != null ? found.getTimestamp() : null;
            // Without an entry or a timestamp, modified stays -1 and the lookup is repeated on the next call.
            if (time != null) {
                this.modified = time.getTimeInMillis();
            }
        }
        return this.modified;
    }

    public boolean isRoot() {
        return this.uri.getLastPathSegment() == null;
    }

    @Override // app.comics.FtpFileBase
    public boolean canRename(boolean allowOverwrite, boolean recursive) {
        return false;
    }
}
