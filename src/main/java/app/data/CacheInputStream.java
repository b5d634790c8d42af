/*
 * Reads entry data either from a remote source stream or through a MediaUtils native handle,
 * taking the remote path whenever openUri found a directory entry for the uri. openCache starts an
 * entry and can copy everything read into an output file. read keeps the first 1024 bytes in
 * headBuffer so that reset and finishTo can replay them without reopening. resetState closes the
 * stream or cancels the native read and closes the output, while releaseNative frees the handle.
 */
package app.data;

import app.comics.FtpFileBase;
import app.comics.SafFile;
import app.comics.UriUtils;

import android.net.Uri;

import app.content.CDisplayApp;

import com.galdenor.cdisplay.imaging.MediaUtils;
import com.galdenor.cdisplay.database.NetBufferAccess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CacheInputStream extends InputStream {
	public static int STATUS_FAILED = 4;
	private long nativeHandle = 0;
	private FtpFileBase remoteSource = null;
	private InputStream remoteStream = null;
	private int bytesRead = 0;
	private int headLength = 0;
	private long cacheKey = 0;
	private String cacheUrl = null;
	private byte headBuffer[];
	private FileOutputStream cacheOut;

	public static int STATUS_PENDING = 3;
	public static int STATUS_REMOTE = 2;
	public static int STATUS_DONE = 5;
	public void resetState() {
		if (remoteStream != null)
		{
			try
			{
			remoteStream.close();
			} catch (IOException e) {				
			}
			remoteStream = null;
		}
		else
		{
			MediaUtils.cancelNative(nativeHandle);
		}
		// Clearing both counters also drops the replayable head, so reads after reopening come
		// from the stream.
		bytesRead = headLength = 0;
		cacheKey = 0;
		cacheUrl = null;
		if (cacheOut != null)
		{
			try
			{
				cacheOut.flush();
				cacheOut.close();
			}
			catch(IOException e)
			{				
			}
			cacheOut = null;
		}
	}
	/**
	 * Takes the handle of the book MediaUtils opened for this stream (what the native side set
	 * here itself). A handle held before is freed.
	 */
	public void attachNative(long handle) {
		if (nativeHandle != 0)
			MediaUtils.freeNative(nativeHandle);
		nativeHandle = handle;
	}
	public void releaseNative() { 
		headBuffer = null;
		if (nativeHandle != 0)
		{
			MediaUtils.freeNative(nativeHandle);
			nativeHandle = 0;
		}
		remoteSource = null;
	}
	@Override
	public void close()
	{
		resetState();
	}
	public void finishTo(File outFile) {
		synchronized(this)
		{
			// Data still held in the 1024-byte head buffer can be replayed without reopening.
			if (bytesRead <= 1024)
				bytesRead = 0;
			else
			{
				// Key and url are copied before resetState clears them, then the entry is reopened
				// and reading restarts at offset zero.
				long key = cacheKey;
				String url = cacheUrl;
				resetState();
				openCache (key, url, false, outFile);
			}
		}
	}
/*
 * A remote source never uses the native decoder.
 */
	public boolean isNativeReady() {
		return (remoteSource == null) && (MediaUtils.getNativeStatus (nativeHandle) != 0);
	}
	public boolean openCache(long key, final String url, boolean hasTestData, File outFile) {
	
		cacheKey = key;
		cacheUrl = url;
		// If the file cannot be created, cacheOut stays null and reading goes on without the copy.
		if (outFile != null)
		{
			try
			{
				cacheOut = new FileOutputStream (outFile);
			}
			catch (FileNotFoundException ex)
			{
				cacheOut = null;
			}
		}
	    if (remoteSource != null)
	    {
	    	remoteStream = remoteSource.openStream(url, key, hasTestData);
	    	if (remoteStream != null)
	    		return true;
	    	else return false;
	    }
		return MediaUtils.nativeOpen(nativeHandle, key, url, hasTestData);
	}
	public int currentStatus() {
		return (remoteSource != null) ? STATUS_REMOTE : MediaUtils.getNativeProgress (nativeHandle);
	}
	public int openUri(Uri uri, byte[] buffer) {
		if (uri == null)
			return 0;
		headBuffer = buffer;
		remoteSource = UriUtils.getDirectoryEntry (uri, false);
		if (remoteSource != null)
		{
			// A subclass that also implements EntryListener receives each entry the remote source
			// reports; ResourceCache fills its list this way.
			if (this instanceof EntryListener)
				remoteSource.setListener(new ListenerAdapter ((EntryListener) this));
			return 1;
		}
		NetBufferAccess access = null;
		int fd = -1;
		if (UriUtils.isLocal(uri) || UriUtils.isContent(uri))
		{
			// A local image folder is read through its path where it has one: a folder's
			// descriptor only leads back to that path, and not every host opens one.
			File folder = UriUtils.isFileUri(uri) ? new File(uri.getPath())
					: UriUtils.isMediaUri(uri) && UriUtils.hasFileAccess() ? SafFile.resolveToFile(CDisplayApp.getInstance(), uri, null) : null;
			if (folder != null && folder.isDirectory())
				return MediaUtils.openFolder(folder, this);
			// Other local or content uris go to the native side as a detached file descriptor;
			// anything else goes through a buffer access with fd left at -1.
			fd = CDisplayApp.detachUriFd (uri);
		}
		else
			access = UriUtils.getBufferAccess (uri);
		return MediaUtils.openRemote(fd, access, this);
	}


	@Override
	public int read() throws IOException {
		int result = remoteStream != null ? remoteStream.read() : MediaUtils.nativeReadByte(nativeHandle);
		if (result >= 0)
			bytesRead++;
		return result;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int l = len;
		int o = off;
		int error = 0;
		if (bytesRead < headLength)
		{
			// Example: with headLength 1024 and bytesRead 1000, a 100-byte read takes 24 bytes
			// from headBuffer and asks the stream for 76 at off + 24.
			int delta = headLength - bytesRead;
			if (len <= delta)
			{
				System.arraycopy (headBuffer, bytesRead, b, off, len);
				bytesRead += l;
				return l;
			}
			System.arraycopy (headBuffer, bytesRead, b, off, delta);
			bytesRead += delta;
			o += delta;
			l -= delta;
			error = delta;
		}
		int n = remoteStream != null ? remoteStream.read (b, o, l) : MediaUtils.nativeRead(nativeHandle, b, o, l);
		// If the stream ends after head bytes were copied, the head count is returned instead of
		// the negative result.
		if (n < 0)
			return error > 0 ? error : n;
		if (n > 0 )
		{
			if (cacheOut != null)
			{
				cacheOut.write (b, o, n);
			}
			int total = bytesRead + n;
			// Only reads that stay within the first 1024 bytes extend the head, so the buffer
			// given to openUri needs room for 1024 bytes.
			if (total <= 1024)
			{
				System.arraycopy(b, o, headBuffer, bytesRead, n);
				headLength = total;
			}
			bytesRead = total;
		}
		return error + n;
	}

	/**
	 * Rewinds through finishTo without an output file, so a reset past 1024 bytes reopens the
	 * entry from the start.
	 */
	@Override
	public void reset() {
        synchronized(this)
        {
        	finishTo(null);
        }
	}
	@Override
	public long skip(long n) throws IOException
	{
		return super.skip(n);
		
	}
}
