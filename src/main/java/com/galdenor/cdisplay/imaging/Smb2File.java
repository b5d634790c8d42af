package com.galdenor.cdisplay.imaging;

import android.net.Uri;

import com.galdenor.cdisplay.database.NetBufferAccess;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.hierynomus.smbj.share.Share;
import com.hierynomus.smbj.share.TreeConnect;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A file, folder, share or server on an SMB2/3 server (smbj), addressed as
 * smb://[domain;][user[:password]@]host[:port]/share/path. It reads as an InputStream and, for the
 * archive decoder, as a NetBufferAccess with its own position. Connections and shares are kept
 * open and shared between instances; without user info the login is as guest.
 */
public class Smb2File extends InputStream implements NetBufferAccess {
    /** The smbj failure code listChildren gives when the folder cannot be listed. */
    private static final int LIST_FAILED = -1;

    private static final SMBClient CLIENT = new SMBClient(SmbConfig.builder()
            .withTimeout(30, TimeUnit.SECONDS)
            .withSoTimeout(30, TimeUnit.SECONDS)
            .build());

    /** host:port -> whether the server negotiated SMB2 or later. */
    private static final Map<String, Boolean> PROBES = new HashMap<>();

    /** host:port|domain;user -> open session; host:port|domain;user/share -> connected share. */
    private static final Map<String, Session> SESSIONS = new HashMap<>();
    private static final Map<String, DiskShare> SHARES = new HashMap<>();

    public final Uri uri;

    /** Opens the file with write access too (unused by the reader, which passes false). */
    private final boolean writable;

    /** -1 until the attributes are known. */
    private long attributes = -1L;
    private long length;
    private long lastModified;

    private File file;
    private long position;

    public Smb2File(Uri uri, boolean writable) {
        this.uri = uri;
        this.writable = writable;
    }

    private Smb2File(Uri uri, FileIdBothDirectoryInformation info) {
        this(uri, false);
        this.attributes = info.getFileAttributes();
        this.length = info.getEndOfFile();
        this.lastModified = info.getLastWriteTime().toEpochMillis();
    }

    /**
     * Whether the server of this smb: URI speaks SMB2 or later. The answer is kept per host and
     * port, so only the first call for a server goes to the network.
     */
    public static boolean isSmbUri(Uri uri) {
        if (!"smb".equals(uri.getScheme()) || uri.getHost() == null) {
            return false;
        }
        String key = serverKey(uri);
        synchronized (PROBES) {
            Boolean known = PROBES.get(key);
            if (known != null) {
                return known;
            }
            boolean smb2;
            try {
                smb2 = connect(uri).isConnected();
            } catch (Exception e) {
                smb2 = false;
            }
            PROBES.put(key, smb2);
            return smb2;
        }
    }

    private static String serverKey(Uri uri) {
        return uri.getHost() + ":" + portOf(uri);
    }

    private static int portOf(Uri uri) {
        return uri.getPort() > 0 ? uri.getPort() : SMBClient.DEFAULT_PORT;
    }

    private static Connection connect(Uri uri) throws IOException {
        return CLIENT.connect(uri.getHost(), portOf(uri));
    }

    /** "domain;user:password" as in jcifs URLs; each part is optional. */
    private static AuthenticationContext authOf(Uri uri) {
        String userInfo = uri.getUserInfo();
        if (userInfo == null || userInfo.isEmpty()) {
            return AuthenticationContext.guest();
        }
        String domain = null;
        int semicolon = userInfo.indexOf(';');
        if (semicolon >= 0) {
            domain = userInfo.substring(0, semicolon);
            userInfo = userInfo.substring(semicolon + 1);
        }
        String password = "";
        int colon = userInfo.indexOf(':');
        if (colon >= 0) {
            password = userInfo.substring(colon + 1);
            userInfo = userInfo.substring(0, colon);
        }
        return new AuthenticationContext(userInfo, password.toCharArray(), domain);
    }

    /** The share named by the first path segment, or null for a server URI. */
    private String shareName() {
        List<String> segments = this.uri.getPathSegments();
        return segments.isEmpty() ? null : segments.get(0);
    }

    /** The path below the share, with backslashes; empty for the share root. */
    private String sharePath() {
        List<String> segments = this.uri.getPathSegments();
        StringBuilder path = new StringBuilder();
        for (int i = 1; i < segments.size(); i++) {
            if (path.length() > 0) {
                path.append('\\');
            }
            path.append(segments.get(i));
        }
        return path.toString();
    }

    private DiskShare share() throws IOException {
        String shareName = shareName();
        if (shareName == null) {
            throw new IOException("no share in " + this.uri);
        }
        String sessionKey = serverKey(this.uri) + "|" + this.uri.getUserInfo();
        String shareKey = sessionKey + "/" + shareName;
        synchronized (SHARES) {
            DiskShare share = SHARES.get(shareKey);
            if (share != null && share.isConnected()) {
                return share;
            }
            try {
                Connection connection = connect(this.uri);
                Session session = SESSIONS.get(sessionKey);
                if (session == null || session.getConnection() != connection || !connection.isConnected()) {
                    session = connection.authenticate(authOf(this.uri));
                    SESSIONS.put(sessionKey, session);
                }
                Share connected = session.connectShare(shareName);
                if (!(connected instanceof DiskShare)) {
                    connected.close();
                    throw new IOException(shareName + " is not a disk share");
                }
                share = (DiskShare) connected;
            } catch (RuntimeException e) {
                // smbj reports protocol and status errors unchecked
                SESSIONS.remove(sessionKey);
                throw new IOException(e.getMessage(), e);
            }
            SHARES.put(shareKey, share);
            return share;
        }
    }

    /** Reads the attributes, size and date once; false when the server cannot be asked. */
    private boolean loadInfo() {
        if (this.attributes != -1L) {
            return true;
        }
        if (shareName() == null) {
            return false;
        }
        try {
            FileAllInformation info = share().getFileInformation(sharePath());
            this.attributes = info.getBasicInformation().getFileAttributes();
            this.length = info.getStandardInformation().getEndOfFile();
            this.lastModified = info.getBasicInformation().getLastWriteTime().toEpochMillis();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean hasAttribute(FileAttributes attribute) {
        return (this.attributes & attribute.getValue()) != 0;
    }

    /**
     * The hidden attribute of a file or folder; a share is hidden when its name ends in '$'.
     * False when the server cannot be asked.
     */
    public boolean isHidden() {
        List<String> segments = this.uri.getPathSegments();
        if (segments.size() == 1) {
            return segments.get(0).endsWith("$");
        }
        return loadInfo() && hasAttribute(FileAttributes.FILE_ATTRIBUTE_HIDDEN);
    }

    /** Size in bytes; 0 for folders and when the server cannot be asked. */
    public long getLength() {
        if (!loadInfo() || hasAttribute(FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
            return 0L;
        }
        return this.length;
    }

    /** Last write time in epoch milliseconds; 0 when unknown. */
    public long getLastModified() {
        return loadInfo() ? this.lastModified : 0L;
    }

    public boolean isDirectory() {
        return getChildCount() > 0;
    }

    /** Kind code: 0 file (or unreachable), 1 folder, 2 share, 3 server. */
    public int getChildCount() {
        List<String> segments = this.uri.getPathSegments();
        if (segments.isEmpty()) {
            return 3;
        }
        if (segments.size() == 1) {
            return 2;
        }
        return loadInfo() && hasAttribute(FileAttributes.FILE_ATTRIBUTE_DIRECTORY) ? 1 : 0;
    }

    /**
     * Adds the entries of this share or folder to out, folders with a trailing '/', and returns 0.
     * Any failure, and a server URI (share lists need RPC, which smbj lacks), gives a non-zero code.
     */
    public int listChildren(List<Smb2File> out) {
        if (shareName() == null) {
            return LIST_FAILED;
        }
        try {
            for (FileIdBothDirectoryInformation info : share().list(sharePath())) {
                String name = info.getFileName();
                if (".".equals(name) || "..".equals(name)) {
                    continue;
                }
                Uri.Builder child = this.uri.buildUpon().appendPath(name);
                if ((info.getFileAttributes() & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) != 0) {
                    child.appendPath("");
                }
                out.add(new Smb2File(child.build(), info));
            }
            return 0;
        } catch (Exception e) {
            return LIST_FAILED;
        }
    }

    private File openFile() throws IOException {
        if (this.file == null) {
            EnumSet<AccessMask> access = this.writable
                    ? EnumSet.of(AccessMask.GENERIC_READ, AccessMask.GENERIC_WRITE)
                    : EnumSet.of(AccessMask.GENERIC_READ);
            try {
                this.file = share().openFile(sharePath(), access, null, SMB2ShareAccess.ALL,
                        SMB2CreateDisposition.FILE_OPEN, null);
            } catch (RuntimeException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        return this.file;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
    }

    /** Reads at the current position and moves it on; -1 at the end. */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        File file = openFile();
        int count;
        try {
            TreeConnect tree = file.getDiskShare().getTreeConnect();
            int max = Math.min(tree.getNegotiatedProtocol().getMaxReadSize(), tree.getConfig().getReadBufferSize());
            count = file.read(buffer, this.position, offset, Math.min(length, max));
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
        if (count <= 0) {
            return -1;
        }
        this.position += count;
        return count;
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        long skipped = Math.min(n, Math.max(0L, getLength() - this.position));
        this.position += skipped;
        return skipped;
    }

    @Override
    public long seek(long offset, int whence) throws IOException {
        switch (whence) {
            case 0:
                this.position = offset;
                break;
            case 1:
                this.position += offset;
                break;
            case 2:
                if (!loadInfo()) {
                    throw new IOException("cannot read the size of " + this.uri);
                }
                this.position = getLength() + offset;
                break;
        }
        return this.position;
    }

    /** Deletes this file, or this folder with everything in it. */
    public void delete() throws IOException {
        try {
            if (getChildCount() == 1) {
                share().rmdir(sharePath(), true);
            } else {
                share().rm(sharePath());
            }
        } catch (RuntimeException e) {
            // smbj reports protocol and status errors unchecked
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Closes the open handle; the shared connection stays open for other files. */
    @Override
    public void close() throws IOException {
        File open = this.file;
        this.file = null;
        if (open != null) {
            try {
                open.close();
            } catch (RuntimeException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }
}
