package app.tls;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.content.CDisplayApp;

import com.galdenor.cdisplay.settings.AppSettings;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import netutil.TrustManagers;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * One logged-in FTP or FTPS control connection, handed out by the loader's pool
 * (PageLoader.openFtpClient / releaseFtpClient). A connection that failed half-way is marked with
 * invalidate() so the pool closes it instead of handing it out again.
 */
public class FtpConnection {
    /** Connect and data timeouts in milliseconds. */
    private static final int TIMEOUT = 30000;

    private final FTPClient client;
    private final String scheme;
    private final String host;
    private final int port;
    private final String userInfo;
    private volatile boolean invalid;

    private FtpConnection(FTPClient client, Uri uri) {
        this.client = client;
        this.scheme = uri.getScheme();
        this.host = uri.getHost();
        this.port = portOf(uri);
        this.userInfo = uri.getUserInfo();
    }

    /**
     * Connects and logs in: ftps:// uses TLS (implicit on port 990, AUTH TLS otherwise) with a
     * protected data channel. Without user info the login is anonymous. With the
     * ignore_SSL_warnings setting, expired certificates and host name mismatches are accepted;
     * the chain is still checked against the platform trust store.
     */
    public static FtpConnection open(Context context, Uri uri) throws IOException {
        boolean secure = "ftps".equals(uri.getScheme());
        int port = portOf(uri);
        FTPClient client;
        if (secure) {
            FTPSClient ftps = new FTPSClient(port == FTPSClient.DEFAULT_FTPS_PORT);
            boolean ignoreWarnings = AppSettings.isIgnoreSslWarnings(context);
            ftps.setTrustManager(ignoreWarnings ? TrustManagers.getLenient() : TrustManagers.getStrict());
            ftps.setEndpointCheckingEnabled(!ignoreWarnings);
            client = ftps;
        } else {
            client = new FTPClient();
        }
        client.setControlEncoding("UTF-8");
        client.setAutodetectUTF8(true);
        client.setConnectTimeout(TIMEOUT);
        client.setDefaultTimeout(TIMEOUT);
        client.setDataTimeout(TIMEOUT);
        try {
            client.connect(uri.getHost(), port);
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                throw new IOException(client.getReplyString());
            }
            String user = userOf(uri);
            String password = "";
            String userInfo = uri.getUserInfo();
            if (userInfo != null && userInfo.indexOf(':') >= 0) {
                password = userInfo.substring(userInfo.indexOf(':') + 1);
            }
            if (!client.login(user == null ? "anonymous" : user, password)) {
                throw new IOException(client.getReplyString());
            }
            if (secure) {
                ((FTPSClient) client).execPBSZ(0);
                ((FTPSClient) client).execPROT("P");
            }
            client.enterLocalPassiveMode();
            client.setFileType(FTP.BINARY_FILE_TYPE);
            return new FtpConnection(client, uri);
        } catch (IOException e) {
            disconnectQuietly(client);
            throw e;
        }
    }

    private static int portOf(Uri uri) {
        int port = uri.getPort();
        return port > 0 ? port : FTP.DEFAULT_PORT;
    }

    private static String userOf(Uri uri) {
        String userInfo = uri.getUserInfo();
        if (userInfo == null || userInfo.isEmpty()) {
            return null;
        }
        int colon = userInfo.indexOf(':');
        return colon >= 0 ? userInfo.substring(0, colon) : userInfo;
    }

    private static void disconnectQuietly(FTPClient client) {
        try {
            if (client.isConnected()) {
                client.disconnect();
            }
        } catch (IOException e) {
            // nothing more to release
        }
    }

    /** Whether this connection serves the same scheme, host, port, user and password as the URI. */
    public boolean isFor(Uri uri) {
        return this.scheme.equals(uri.getScheme())
                && this.host != null && this.host.equalsIgnoreCase(uri.getHost())
                && this.port == portOf(uri)
                && TextUtils.equals(this.userInfo, uri.getUserInfo());
    }

    /** False after invalidate() or once the control connection has dropped. */
    public boolean isValid() {
        return !this.invalid && this.client.isAvailable();
    }

    /** Marks the connection as broken; the pool closes it rather than reusing it. */
    public void invalidate() {
        this.invalid = true;
    }

    /** Logs out and closes the control connection. */
    public void close() {
        this.invalid = true;
        try {
            if (this.client.isAvailable()) {
                this.client.logout();
            }
        } catch (IOException e) {
            // the connection is closed below anyway
        }
        disconnectQuietly(this.client);
    }

    public boolean hasFeature(String feature) throws IOException {
        return this.client.hasFeature(feature);
    }

    /** MLST: the entry for one path, or null when the server gives none. */
    public FTPFile getFileInfo(String path) throws IOException {
        return this.client.mlistFile(path);
    }

    /** MLSD listing of a directory. */
    public FTPFile[] listMachineEntries(String path) throws IOException {
        return this.client.mlistDir(path);
    }

    /** LIST listing of a directory. */
    public FTPFile[] listEntries(String path) throws IOException {
        return this.client.listFiles(path);
    }

    /** DELE: false when the server refuses. */
    public boolean deleteFile(String path) throws IOException {
        return this.client.deleteFile(path);
    }

    /** RMD of an empty directory: false when the server refuses. */
    public boolean removeDirectory(String path) throws IOException {
        return this.client.removeDirectory(path);
    }

    /**
     * RETR: the file's bytes, or null when the server refuses the transfer. Closing the stream
     * completes the command and hands this connection back to the loader's pool.
     */
    public InputStream retrieveStream(String path) throws IOException {
        InputStream in = this.client.retrieveFileStream(path);
        if (in == null) {
            return null;
        }
        return new FilterInputStream(in) {
            private boolean closed;

            @Override
            public void close() throws IOException {
                if (this.closed) {
                    return;
                }
                this.closed = true;
                try {
                    super.close();
                    FtpConnection.this.client.completePendingCommand();
                } catch (IOException e) {
                    invalidate();
                    throw e;
                } finally {
                    CDisplayApp.getTaskHost().releaseFtpClient(FtpConnection.this);
                }
            }
        };
    }
}
