package app.media;

import app.content.CDisplayApp;

import app.comics.UriUtils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import com.galdenor.cdisplay.imaging.MediaUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class UriFiles {

	/**
	 * For content, the children query uses the tree's document ID, and each child ID is turned
	 * back into a document URI under the same tree so it stays covered by that tree's grant. A
	 * SecurityException reaches the caller; any other query failure returns whatever was collected
	 * so far. A missing path or non-directory gives an empty list because listFiles returns null.
	 */
	public static List listFiles2(Context context, Uri dirUri) {
		List result = new ArrayList();
		switch (dirUri.getScheme()) {
		case ContentResolver.SCHEME_CONTENT:
			ContentResolver contentResolver = context.getContentResolver();
			Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(dirUri,
					DocumentsContract.getDocumentId(dirUri));
			Cursor c = null;
			try {
				c = contentResolver.query(childrenUri, new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID }, null,
						null, null);
				while (c.moveToNext()) {
					final String documentId = c.getString(0);
					final Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(dirUri, documentId);
					result.add(documentUri);
				}
			} catch (SecurityException se) {
				throw se;
			} catch (Exception e) {
			} finally {
				closeQuietly(c);
			}
			break;
		case ContentResolver.SCHEME_FILE:
			File[] files = new File(dirUri.getPath()).listFiles();
			if (files != null) {
				for (File file : files) {
					result.add(fileToUri(file));
				}
			}
			break;
		}
		return result;
	}
	
	/**
	 * Reuses the first child whose display name matches exactly and creates a directory document
	 * only when none does; any content-side failure returns null. For files the mkdirs result is
	 * not checked, so the URI is returned even if creation failed, and then has no trailing slash.
	 */
	public static Uri getOrCreateDirectory(Context context, Uri dirUri, String dirName) {
		Uri dirUri2 = null;
		switch (dirUri.getScheme()) {
		case ContentResolver.SCHEME_CONTENT:
			Cursor c = null;
			try {
				Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(dirUri,
						DocumentsContract.getDocumentId(dirUri));
				c = context.getContentResolver().query(
						childrenUri,
						new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME}, 
						null, null,
						null);
				while (c.moveToNext()) {
					final String documentId = c.getString(0);
					final String displayName = c.getString(1);
					if (dirName.equals(displayName)) {
						dirUri2 = DocumentsContract.buildDocumentUriUsingTree(dirUri, documentId);
						break;
					}
				}
				if (dirUri2 == null) {
					dirUri2 = DocumentsContract.createDocument(context.getContentResolver(), dirUri,
							DocumentsContract.Document.MIME_TYPE_DIR, dirName);
				}
			} catch (Throwable t) {
			} finally {
				closeQuietly(c);
			}
			break;
		case ContentResolver.SCHEME_FILE: {
			File dir = new File(dirUri.getPath(), dirName); 
			if (!dir.exists())
				dir.mkdirs();
			dirUri2 = fileToUri(dir);
			break;
		}
		}
		return dirUri2;
	}

	// Returns 1 for a directory, 0 otherwise, 2 if access was denied.
	public static int checkIsDirectory(Context context, Uri dirUri) {
		switch (dirUri.getScheme()) {
		case ContentResolver.SCHEME_CONTENT: {
			final ContentResolver resolver = context.getContentResolver();
			Cursor c = null;
			try {
				c = resolver.query(dirUri, new String[] { DocumentsContract.Document.COLUMN_MIME_TYPE }, null, null, null);
				// Only the first row is read; an empty cursor or a non-security failure falls
				// through to 0.
				if (c.moveToNext()) {
					final String mimeType = c.getString(0);
					return DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)? 1: 0;
				}
			} catch (SecurityException e) {
				return 2;
			} catch (Throwable t) {
			} finally {
				closeQuietly(c);
			}
			break;
		}
		case ContentResolver.SCHEME_FILE:
			return new File(dirUri.getPath()).isDirectory()? 1: 0;
		}
		return 0;
	}

	public static Uri getParentUri(Uri dirUri) {
		Uri.Builder parentUri = dirUri.buildUpon().path("");
		List<String> segments = dirUri.getPathSegments();
		for (int i = 0; i < segments.size() - 1; i++) {
			parentUri.appendPath(segments.get(i));
		}
		return parentUri.build();
	}

	// Returns 1 if the uri exists and is not empty, 0 otherwise, 2 if access was denied.
	public static int checkHasContent(Context context, Uri uri) {
		if (uri != null)
		switch (uri.getScheme()) {
		case ContentResolver.SCHEME_FILE: 
			// For files, existence alone counts as content, even for a zero-length file.
			return new File(uri.getPath()).exists()? 1: 0;
		case ContentResolver.SCHEME_CONTENT:
			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = null;
			try {
				// Content URIs are judged only by the SIZE column of the first row; a size of 0 or
				// no row gives 0.
				cursor = resolver.query(uri, new String[] {OpenableColumns.SIZE}, null, null, null);
				while (cursor.moveToNext()) {
					return (cursor.getLong(0) > 0)? 1: 0;
				}
			} catch (SecurityException e) {
				return 2;
			} catch (Throwable t) {
			} finally {
				closeQuietly(cursor);
			}
		}
		return 0;
	}

	/**
	 * For file URIs nothing is created on disk; the file appears when a stream is later opened on
	 * the returned URI. For content, a child with the same display name is deleted first so the
	 * name is free when createDocument runs.
	 */
	public static Uri createFile(Context context, Uri dirUri, String filename) {
		Uri fileUri = null;
		switch (dirUri.getScheme()) {
		case ContentResolver.SCHEME_FILE:
			fileUri = fileToUri(new File(dirUri.getPath(), filename));
			break;
		case ContentResolver.SCHEME_CONTENT: {
			Cursor c = null;
			try {
				Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(dirUri,
						DocumentsContract.getDocumentId(dirUri));
				c = context.getContentResolver().query(
						childrenUri,
						new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME}, 
						null, null,
						null);
				while (c.moveToNext()) {
					final String documentId = c.getString(0);
					final String displayName = c.getString(1);
					if (filename.equals(displayName)) {
						deleteFile(context, DocumentsContract.buildDocumentUriUsingTree(dirUri, documentId));
						break;
					}
				}
				fileUri = DocumentsContract.createDocument(context.getContentResolver(), dirUri, null, filename);
			} catch (Throwable t) {
			} finally {
				closeQuietly(c);
			}
			break;
		}
		}
		return fileUri;
	}

	/**
	 * A missing file, an unknown scheme or a failed document deletion all give false.
	 */
	public static boolean deleteFile(Context context, Uri fileUri) {
		switch (fileUri.getScheme()) {
		case ContentResolver.SCHEME_FILE:
			File f = new File(fileUri.getPath());
			if (f.exists())
				return f.delete();
			break;
		case ContentResolver.SCHEME_CONTENT:
			try {
				return DocumentsContract.deleteDocument(context.getContentResolver(), fileUri);
			} catch (Throwable t) {
			}
		}
		return false;
	}
	/**
	 * Behaves as a move: the source is streamed into the target in 16 KiB chunks and deleted only
	 * after the copy completes. Any error is printed and returns false with the source left in
	 * place; the final delete result is ignored, so true does not prove the source is gone.
	 */
	public static boolean copyFile(Context context, Uri srcFile, Uri copyFile) {
		if (UriUtils.isFileUri(copyFile))
			deleteFile(context, copyFile);
		InputStream is = null;
		OutputStream os = null;
		try {
			is = openInputStream2(context, srcFile);
			os = openOutputStream2(context, copyFile);
			byte[] buffer = new byte[(16 * 1024)];
			int length;
			while ((length = is.read(buffer)) != -1) {
				// Writes only the bytes read, so the last partial buffer never writes stale data.
				os.write(buffer, 0, length);
			}
			os.flush();
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		} finally {
			closeInputStream(is);
			closeOutputStream(os);
		}
		deleteFile(context, srcFile);
		return true;
	}

	public static InputStream openInputStream2(Context context, Uri uri) throws FileNotFoundException {
		switch (uri.getScheme()) {
		case ContentResolver.SCHEME_FILE: 
			return new FileInputStream(new File(uri.getPath()));
		case ContentResolver.SCHEME_CONTENT: {
			return context.getContentResolver().openInputStream(uri);
		}
		}
		// Unknown schemes surface as FileNotFoundException so callers treat them like a missing
		// file.
		throw new FileNotFoundException();
	}

	public static OutputStream openOutputStream2(Context context, Uri uri) throws FileNotFoundException {
		switch (uri.getScheme()) {
		case ContentResolver.SCHEME_FILE: 
			return new FileOutputStream(new File(uri.getPath()));
		case ContentResolver.SCHEME_CONTENT: {
			return context.getContentResolver().openOutputStream(uri);
		}
		}
		throw new FileNotFoundException();
	}

	/**
	 * Matches /document/<id> for a single document or /tree/<id>/document/<id> for a document
	 * inside a tree; getPathSegments decodes each segment, so an encoded slash inside an ID stays
	 * in one segment. Other segment counts, including a bare tree URI, give false.
	 */
	public static boolean isDocumentUri(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() == 2)
			return "document".equals(segments.get(0));
		else if (segments.size() == 4)
			return "tree".equals(segments.get(0))
		    		&& "document".equals(segments.get(2));
		return false;
	}
	
	private static Uri resolveExternalStorageUri(Context context, Uri uri, List externalStorages) {
		if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
			Uri.Builder fileUri = new Uri.Builder();
			fileUri.scheme("file").authority("");
			String volumeAndPath = Uri.decode(isDocumentUri(uri)
					? DocumentsContract.getDocumentId(uri)
							: DocumentsContract.getTreeDocumentId(uri)
					);
			int index = volumeAndPath.indexOf(':');
			if (index >= 0) {
				String volId = volumeAndPath.substring(0, index);
				String volPath = MediaVolumes.resolveVolumePath(context, volId, externalStorages);
				if (volPath != null) {
					appendEncodedPath(fileUri, volPath);
					appendEncodedPath(fileUri, volumeAndPath.substring(index + 1));
				} else {
					return null;
				}
			} else {
				String volPath = MediaVolumes.resolveVolumePath(context, volumeAndPath, externalStorages);
				if (volPath != null)
					appendEncodedPath(fileUri, volPath);
				else
					return null;
			}
			fileUri.appendPath("");
			return fileUri.build();
		}
		return null;
	}
	/**
	 * Listed authorities return null without opening anything. Otherwise a read descriptor is
	 * opened and the string returned for its detached descriptor is taken as the path; paths under
	 * the data directory are rejected.
	 */
	public static Uri resolveFileDescriptorUri(Context context, Uri uri) {
		String authority = uri.getAuthority();
		if (authority == null)
			return null;
		switch (authority) {
		case ("org.telegram.messenger.provider"):
		case ("com.whatsapp.provider.media"):
		case ("org.thoughtcrime.securesms.part"):
		case ("com.google.android.apps.docs.storage.legacy"):
		case ("mega.privacy.android.app.providers.fileprovider"):
		case ("com.dropbox.android.FileCache"):
		case ("com.microsoft.skydrive.content.external"):
		case ("com.microsoft.windows.content.provider"):
			return null;
		}
		Uri.Builder fileUri = new Uri.Builder();
		fileUri.scheme("file").authority("");
		ParcelFileDescriptor fd = null;
		try {
			fd = context.getContentResolver().openFileDescriptor(uri, "r");
			if (fd != null) {
				// detachFd hands the raw descriptor to the native call, so closing fd in finally
				// does not close it.
				String pathname = MediaUtils.getNativeString(fd.detachFd());
				String dataDir = Environment.getDataDirectory().getPath();
				if (pathname != null && !pathname.startsWith(dataDir)) {
					File f2 = new File(pathname);
					appendEncodedPath(fileUri, f2.getAbsolutePath());
					if (f2.isDirectory())
						fileUri.appendPath("");
					return fileUri.build();
				}
			}
		} catch (Throwable t) {
		}
		finally {
			closeQuietly(fd);
		}
		return null;
	}

	// Adds path to 'uri'. If it contains % or # characters then they are encoded. Everything else is kept as-it-is. 
	private static void appendEncodedPath(Uri.Builder uri, String path) {
		// Uri.parse would treat % as an escape and # as the fragment start, so these are escaped
		// first; the decoded segments are then re-encoded by appendPath, keeping /a/b#1 as
		// segments a and b#1.
		Uri tmp = Uri.parse(path.replace("%", "%25").replace("#", "%23"));
		for (String seg: tmp.getPathSegments())
			uri.appendPath(seg);
	}
	public static Uri fileToUri(File file) {
		Uri.Builder fileUri = new Uri.Builder();
		fileUri.scheme("file").authority("").path(file.getAbsolutePath());
		if (file.isDirectory())
			fileUri.appendPath("");
		return fileUri.build();
	}
	/**
	 * Strips the storage root to get a volume ID and relative path: the primary external storage
	 * directory maps to primary, then a mounted volume whose path prefixes the file (primary if
	 * emulated, else its UUID), then /storage/<name>/ uses <name>. Anything else returns null.
	 */
	public static Uri toDocumentUri(Context context, MediaVolumes mediaStorages, Uri fileUri, boolean checkPermission, List excluded) {
		String path = fileUri.getPath();
		if (path == null)
			return null;
		String volume = "primary";
		if (path.startsWith(Environment.getExternalStorageDirectory().getPath()))
			path = path.substring(Environment.getExternalStorageDirectory().getPath().length());
		else {
			if (mediaStorages == null)
				mediaStorages = new MediaVolumes();
			List<MediaVolumes.Volume> volumes = mediaStorages.getMountedVolumes(context);
			boolean found = false;
			for (int i = 0; i < volumes.size(); i++) {
				MediaVolumes.Volume vol = volumes.get(i);
				String volPath = vol.getPath2();
				if (path.startsWith(volPath)) {
					volume = vol.isEmulated()? "primary": vol.getUuid();
					path = path.substring(volPath.length());
					found = true;
					break;
				}
			}
			if (!found) {
				List<String> pathSegments = fileUri.getPathSegments();
				if (pathSegments.size() > 1 && "storage".equals(pathSegments.get(0))) {
					volume = pathSegments.get(1);
					path = path.substring("/storage/".length() + volume.length());
				} else {
					return null;
				}
			}
		}

		Uri parentUri = null;
		// Picks the persisted grant whose resolved file URI is the longest prefix of fileUri, so
		// the document is addressed under the deepest tree already granted.
		if (checkPermission) {
			List<UriPermission> perms = CDisplayApp.getInstance().getContentResolver().getPersistedUriPermissions();
			for (int i = 0; i < perms.size(); i++) {
				Uri p = resolveExternalStorageUri(context, perms.get(i).getUri(), excluded);
				if (p != null && fileUri.toString().startsWith(p.toString())
						&& (parentUri == null || parentUri.getPath().length() < p.getPath().length())) {
					parentUri = p;
				}
			}
		}
		String documentId = volume + ":";
		int startIndex  = 0, endIndex;
		
		// An empty path or trailing slash marks a directory, which decides whether the last
		// segment joins the tree ID when no grant matched.
		boolean isDirectory = path.isEmpty() || path.charAt(path.length() - 1) == '/';
		List<String> segments = Uri.parse(path).getPathSegments();
		int nsegments = segments.size();
		if (parentUri != null) {
			List<String> parentSegments = parentUri.getPathSegments();
			// Counts the relative segments the grant covers. If the volume root is
			// /storage/emulated/0, file /storage/emulated/0/Comics/a.cbz has 5 segments and 2
			// relative ones; grant /storage/emulated/0/Comics/ has 4, so endIndex = 4 - (5 - 2) =
			// 1 and the tree ID is primary:Comics.
			endIndex = parentSegments.size() - (fileUri.getPathSegments().size() - nsegments);
			for (int i = startIndex; i < endIndex; i++) {
				if (i > 0)
					documentId += "/";
				documentId += segments.get(i);
			}
			startIndex = endIndex;
		} else {
			// Without a grant the tree is the file's parent directory, or the directory itself.
			endIndex = isDirectory? nsegments: nsegments - 1;
			for (int i = startIndex; i < endIndex; i++) {
				if (i > 0)
					documentId += "/";
				documentId += segments.get(i);
			}
			startIndex = endIndex;
		}
		Uri.Builder parentUri2 = new Uri.Builder();
		parentUri2.scheme("content")
		.authority("com.android.externalstorage.documents")
		.appendPath("tree").appendPath(documentId);
		// The remaining segments extend the ID to name the target, giving
		// tree/primary%3AComics/document/primary%3AComics%2Fa.cbz, since appendPath encodes ':'
		// and '/'.
		for (int i = startIndex; i < nsegments; i++) {
			if (i > 0)
				documentId += "/";
			documentId += segments.get(i);
		}
		Uri cdocuUri2 = parentUri2.appendPath("document").appendPath(documentId).build();
		return cdocuUri2;
	}

	/**
	 * Runtime exceptions from close propagate; checked ones are dropped.
	 */
	private static void closeQuietly(AutoCloseable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		}
		catch (RuntimeException rethrown) {
			throw rethrown;
		}
		catch (Exception ignored) {
		}
	}

	/**
	 * Same rule as closeQuietly, for input streams.
	 */
	private static void closeInputStream(InputStream is) {
		try {
			if (is != null) {
				is.close();
			}
		}
		catch (RuntimeException rethrown) {
			throw rethrown;
		}
		catch (Exception ignored) {
		}
	}

	/**
	 * Same rule for output streams, so a failed flush-on-close is not reported.
	 */
	private static void closeOutputStream(OutputStream os) {
		try {
			if (os != null) {
				os.close();
			}
		}
		catch (RuntimeException rethrown) {
			throw rethrown;
		}
		catch (Exception ignored) {
		}
	}

	/**
	 * Strings beginning with '/' are treated as paths; others are parsed as URIs, with a file URI
	 * as the fallback if parsing throws. Null gives null.
	 */
	public static Uri parseUri(String source) {
		if (source != null) {
			try {
				if (!source.startsWith("/")) {
					return Uri.parse(source);
				} else {
					return fileToUri(new File(source));
				}
			} catch (Exception ignored) {
			}
			return fileToUri(new File(source));
		}
		return null;
	}

	/**
	 * Delegates to copyFile, so the source file is deleted after a successful copy.
	 */
	public static boolean copyFileToUri(Context context, File srcFile, Uri copyFile) {
		Uri file = fileToUri(srcFile);
		return copyFile(context, file, copyFile);
	}
}
