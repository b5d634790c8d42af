/*
 * Represents one SMB path and reads it through either jcifs SmbFile or Smb2File, as chosen by
 * sourceKind. When sourceKind starts at 0, the first call that needs the server settles it.
 * Smb2File.isSmbUri, or a successful Smb2File listing, selects 2; otherwise 1 is chosen, and later
 * calls go straight to that branch. Hidden flag, size, date, directory kind and the canRename
 * answer are cached in fields where -1 means not yet fetched. Static helpers open streams or
 * random-access buffers for a uri under the same mode rules, and exportToZip copies the image
 * names a folder lists into a zip with stored entries.
 */
package app.comics;

import android.content.Context;
import android.net.Uri;

import androidx.collection.LruCache;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.NetBufferAccess;
import com.galdenor.cdisplay.imaging.MediaUtils;
import com.galdenor.cdisplay.imaging.Smb2File;
import com.galdenor.cdisplay.settings.AppSettings;

import app.content.CDisplayApp;
import app.data.BufferedCacheStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionMethod;

public class NetFileEntry extends FtpFileBase {
  /**
   * The identity of the entry. For entries built from jcifs files, '%' and '#' are escaped as the
   * constructor shows.
   */
  private final Uri uri;
  
  // 0 = not yet detected, 1 = jcifs SmbFile, 2 = Smb2File
  private int sourceKind;
  
  /**
   * Either given by the constructor or built lazily by getSmbFile.
   */
  private SmbFile smbFile;
  
  /**
   * Either given by the constructor or built lazily by getSmb2File; it is set back to null once a
   * failed listing pins jcifs.
   */
  private Smb2File smb2File;

  /**
   * The SMB mode setting read at construction, using the same 0/1/2 codes as sourceKind.
   */
  private final int defaultMode;
  
  /**
   * Caches the canRename answer: -1 not asked, 1 true, 0 false.
   */
  private int cachedHasMedia;
  
  /**
   * Caches isDirectory: -1 not asked, 1 directory, 0 not.
   */
  private int cachedHasChildren;
  
  /**
   * In the jcifs branch this holds the SmbFile type that getIconResource reads.
   */
  private int mediaCount;
  
  /**
   * Holds the Smb2File getChildCount value that getIconResource reads.
   */
  private int childCount;
  
  /**
   * Caches isHidden rather than existence: -1 not asked, 1 hidden, 0 visible.
   */
  private int cachedExists;
  
  /**
   * -1 until fetched; getSize fills it in.
   */
  private long size;
  
  private long lastModified;
  
  /**
   * Every cache starts at -1, so each getter asks the server on first use. sourceKind starts at
   * the configured mode, which means modes 1 and 2 skip detection.
   */
  public NetFileEntry(Uri smbUri) {
    this.defaultMode = AppSettings.getSmbMode(CDisplayApp.getInstance());
    this.cachedHasMedia = -1;
    this.cachedHasChildren = -1;
    this.mediaCount = -1;
    this.childCount = -1;
    this.cachedExists = -1;
    this.size = -1L;
    this.lastModified = -1L;
    this.uri = smbUri;
    this.sourceKind = this.defaultMode;
  }
  
  /**
   * For entries whose size and date are already known. It marks the entry as not a directory and
   * not hidden without a server call, and sets mediaCount to 1, which matches neither icon case.
   */
  NetFileEntry(Uri smbUri, long size, long lastModified) {
    this.defaultMode = AppSettings.getSmbMode(CDisplayApp.getInstance());
    this.cachedHasMedia = -1;
    this.cachedHasChildren = -1;
    this.mediaCount = -1;
    this.childCount = -1;
    this.cachedExists = -1;
    this.size = -1L;
    this.lastModified = -1L;
    this.uri = smbUri;
    this.sourceKind = this.defaultMode;
    this.size = size;
    this.lastModified = lastModified;
    this.cachedHasChildren = 0;
    this.cachedExists = 0;
    this.mediaCount = 1;
  }
  
  /**
   * Wraps a file from an Smb2File listing with the backend fixed at 2, so no detection runs; size
   * and date are still fetched lazily.
   */
  private NetFileEntry(Smb2File file) {
    this.defaultMode = AppSettings.getSmbMode(CDisplayApp.getInstance());
    this.cachedHasMedia = -1;
    this.cachedHasChildren = -1;
    this.mediaCount = -1;
    this.childCount = -1;
    this.cachedExists = -1;
    this.size = -1L;
    this.lastModified = -1L;
    this.smb2File = file;
    this.sourceKind = 2;
    // Smb2File builds its uri with encoded segments, so it is taken as it is.
    this.uri = file.uri;
  }
  
  /**
   * Wraps a file from a jcifs listing with the backend fixed at 1.
   */
  private NetFileEntry(SmbFile smbFile) {
    this.defaultMode = AppSettings.getSmbMode(CDisplayApp.getInstance());
    this.cachedHasMedia = -1;
    this.cachedHasChildren = -1;
    this.mediaCount = -1;
    this.childCount = -1;
    this.cachedExists = -1;
    this.size = -1L;
    this.lastModified = -1L;
    this.smbFile = smbFile;
    this.sourceKind = 1;
    // jcifs gives the path unescaped. '%' is escaped first, then '#', which Uri.parse would
    // otherwise read as an escape and as the start of a fragment.
    this.uri = Uri.parse(smbFile.getPath().replace("%", "%25").replace("#", "%23"));
  }
  
  /**
   * Reads the setting on each call rather than any instance's sourceKind. Mode 0 tries Smb2File
   * for uris it accepts and otherwise uses jcifs; modes 1 and 2 force one backend. Any throwable,
   * and any other mode value, gives null.
   */
  static InputStream openUriStream(Uri uri) {
    try {
      switch (AppSettings.getSmbMode(CDisplayApp.getInstance())) {
        case 0: {
          if (Smb2File.isSmbUri(uri))
            return (InputStream)new Smb2File(uri, false); 
          return toSmbFile(uri).getInputStream();
        }
        case 1:
          return toSmbFile(uri).getInputStream();
        case 2:
          return (InputStream)new Smb2File(uri, false);
      } 
    } catch (Throwable e) {
      return null;
    } 
    return null;
  }
  
  /**
   * A null list gives an empty result. When the fourth flag is set, only directories are kept,
   * their size and date are fetched now, and a file that throws is skipped. Otherwise every entry
   * that ComicDatabase.isVisible accepts is kept, without prefetching.
   */
  private static List buildSmb2Entries(List files, boolean animated, boolean language, boolean showNonMediaFolders, boolean showFolders) {
    List<NetFileEntry> entries = new ArrayList();
    if (files != null)
      if (showNonMediaFolders) {
        for (int i = 0; i < files.size(); i++) {
          Smb2File file = (Smb2File) files.get(i);
          try {
            if (file.isDirectory()) {
              NetFileEntry entry = new NetFileEntry(file);
              // fetch size and date now so they are cached
              entry.getSize();
              entry.getLastModified();
              entries.add(entry);
            } 
          } catch (Throwable throwable) {}
        } 
      } else {
        for (int i = 0; i < files.size(); i++) {
          NetFileEntry entry = new NetFileEntry((Smb2File) files.get(i));
          if (ComicDatabase.isVisible(entry, animated, language, showFolders))
            entries.add(entry); 
        } 
      }  
    return entries;
  }
  
  /**
   * Stores every name that setListener reports, uncompressed and in listing order. Returns false
   * when nothing is listed, a write fails or the listener cancels (the caller deletes the file).
   */
  public static boolean exportToZip(Uri path, Uri destinationPath, MediaUtils.CopyProgressListener copyProgressListener) {
    NetFileEntry netFileEntry = new NetFileEntry(path);
    List<String> list = new ArrayList();
    // The folder is listed inside setListener, so this finishes before the size check below.
    netFileEntry.setListener(new EntryListener(list));
    if (list.size() > 0) {
      // The count is offered once, before any ZipFile is made, so a refusal writes nothing.
      if (!copyProgressListener.shouldContinue(list.size()))
        return false;
      // The zip goes to a local path taken from destinationPath.
      ZipFile zipArchiveWriter = new ZipFile(destinationPath.getPath());
      for (int i = 0; i < list.size(); i++) {
        String str = list.get(i);
        ZipParameters zipEntryParams = new ZipParameters();
        zipEntryParams.setFileNameInZip(str);
        zipEntryParams.setCompressionMethod(CompressionMethod.STORE);
        // length -1 and buffered; a null stream ends the export with false.
        InputStream inputStream = netFileEntry.openStream(str, -1L, false);
        if (inputStream == null)
          return false;
        try {
          // Each entry is added before the next stream opens. The finally block closes the stream
          // whether or not the add succeeded, and close errors are ignored.
          zipArchiveWriter.addStream(inputStream, zipEntryParams);
        } catch (ZipException zipException) {
          return false;
        } finally {
          try {
            inputStream.close();
          } catch (IOException iOException) {}
        } 
        // Progress is reported after each entry as done and total, for example 3 and 10 after the
        // third of ten names; a false answer stops the export with false.
        if (!copyProgressListener.onProgress(i + 1, list.size()))
          return false;
      } 
      return true;
    } 
    return false;
  }
  
  /**
   * Hands originalName to addName, which appends it to list.
   */
  public static void collectName(List list, String originalName, int originalNameCh, int priority, int dot) {
    addName(list, originalName, originalNameCh, priority, dot);
  }
  
  /**
   * Builds the jcifs file once and reuses it. A malformed uri posts the error message and returns
   * null, and the next call tries again.
   */
  private SmbFile getSmbFile() {
    if (this.smbFile == null)
      try {
        this.smbFile = toSmbFile(this.uri);
      } catch (MalformedURLException e) {
        CDisplayApp.postMessage(e.getLocalizedMessage());
      }  
    return this.smbFile;
  }
  
  public static SmbFile toSmbFile(Uri uri) throws MalformedURLException {
    StringBuilder builder = new StringBuilder();
    builder.append("smb://");
    String authority = uri.getEncodedAuthority();
    if (authority != null)
      builder.append(authority); 
    builder.append(uri.getPath());
    return new SmbFile(builder.toString());
  }
  
  /**
   * Opened lazily with the same false flag that openUriStream and openBuffer pass.
   */
  private Smb2File getSmb2File() {
    if (this.smb2File == null)
      this.smb2File = new Smb2File(this.uri, false); 
    return this.smb2File;
  }
  
  /**
   * Names starting with a dot are skipped. Any subfolder or book-extension file gives false at
   * once. Otherwise the result is true only with at least two image files: two images and one text
   * file give true, while one image gives false.
   */
  private boolean hasManyMatches(List files, boolean bookExtension, boolean imageExtension) {
    int imageCount = 0;
    int otherCount = 0;
    for (Smb2File file : (List<Smb2File>) files) {
      String fileName = file.uri.getLastPathSegment();
      if (fileName != null && !fileName.startsWith(".")) {
        String extension = MediaUtils.getExtension(fileName);
        if (file.isDirectory() || MediaUtils.isBookExtension(extension, bookExtension, imageExtension))
          return false; 
        if (MediaUtils.isImageExtension(extension)) {
          imageCount++;
        } else {
          otherCount++;
        } 
        // Ten other files before any image end the scan, and the result is then false because
        // imageCount is 0.
        if (imageCount == 0 && otherCount == 10)
          break; 
      } 
    } 
    return (imageCount > 1);
  }
  
  /**
   * Reports each image name that does not start with a dot, in listing order, with -1 and zeros
   * for the other progress values.
   */
  private void listNames(List files, FtpFileBase.ProgressListener listener) {
    for (Smb2File file : (List<Smb2File>) files) {
      String fileName = file.uri.getLastPathSegment();
      if (fileName != null && !fileName.startsWith(".") && MediaUtils.isImageFile(fileName))
        listener.onProgress(fileName, -1, 0, 0); 
    } 
  }
  
  private static void addName(List list, String originalName, int originalNameCh, int priority, int dot) {
    list.add(originalName);
  }
  
  /**
   * Same as buildSmb2Entries, with isDirectory() deciding which entries are kept. Visible entries also
   * prefetch size and date.
   */
  private static List buildEntries(SmbFile[] files, boolean animated, boolean language, boolean showNonMediaFolders, boolean showFolders) {
    List entries = new ArrayList();
    if (files != null)
      if (showNonMediaFolders) {
        for (int i = 0; i < files.length; i++) {
          SmbFile file = files[i];
          try {
            if (file.isDirectory()) {
              NetFileEntry entry = new NetFileEntry(files[i]);
              // fetch size and date now so they are cached
              entry.getSize();
              entry.getLastModified();
              entries.add(entry);
            } 
          } catch (Throwable throwable) {}
        } 
      } else {
        for (int i = 0; i < files.length; i++) {
          NetFileEntry entry = new NetFileEntry(files[i]);
          if (ComicDatabase.isVisible(entry, animated, language, showFolders)) {
            entry.getSize();
            entry.getLastModified();
            entries.add(entry);
          } 
        } 
      }  
    return entries;
  }
  
  /**
   * Same filter as listNames over jcifs files. A throwable stops reporting, but names already sent
   * stand.
   */
  private void listNamesNative(SmbFile[] files, FtpFileBase.ProgressListener listener) {
    try {
      for (SmbFile file : files) {
        String name = file.getName();
        if (name != null && !name.startsWith(".") && MediaUtils.isImageFile(name))
          listener.onProgress(name, -1, 0, 0); 
      } 
    } catch (Throwable e) {
      return;
    } 
  }
  
  /**
   * The jcifs form of hasManyMatches; any throwable, for example from isDirectory, gives false.
   */
  private boolean hasManyMatchesNative(SmbFile[] files, boolean bookExtension, boolean imageExtension) {
    try {
      int imageCount = 0;
      int otherCount = 0;
      for (SmbFile file : files) {
        String name = file.getName();
        if (name != null && !name.startsWith(".")) {
          String extension = MediaUtils.getExtension(name);
          if (file.isDirectory() || MediaUtils.isBookExtension(extension, bookExtension, imageExtension))
            return false; 
          if (MediaUtils.isImageExtension(extension)) {
            imageCount++;
          } else {
            otherCount++;
          } 
          if (imageCount == 0 && otherCount == 10)
            break; 
        } 
      } 
      return (imageCount > 1);
    } catch (Throwable e) {
      return false;
    } 
  }
  
  /**
   * Random-access form of openUriStream with the same mode rules; jcifs files are wrapped in
   * SmbRandomAccess. A throwable or an unknown mode gives null.
   */
  static NetBufferAccess openBuffer(Uri uri) {
    try {
      switch (AppSettings.getSmbMode(CDisplayApp.getInstance())) {
        case 0: {
          if (Smb2File.isSmbUri(uri))
            return (NetBufferAccess)new Smb2File(uri, false); 
          return new SmbRandomAccess(uri);
        }
        case 1:
          return new SmbRandomAccess(uri);
        case 2:
          return (NetBufferAccess)new Smb2File(uri, false);
      } 
    } catch (Throwable e) {
      return null;
    } 
    return null;
  }
  
  @Override
  public boolean isHidden() {
    switch (this.sourceKind) {
      case 0:
        if (this.cachedExists != -1)
          return (this.cachedExists != 0); 
        // Detection: a uri that Smb2File accepts pins sourceKind to 2 after this first query.
        if (Smb2File.isSmbUri(this.uri)) {
          this.cachedExists = getSmb2File().isHidden() ? 1 : 0;
          this.sourceKind = 2;
          return (this.cachedExists != 0);
        } 
        // Otherwise jcifs is pinned and the switch falls through into case 1.
        this.sourceKind = 1;
      case 1:
        try {
          if (this.cachedExists == -1)
            this.cachedExists = getSmbFile().isHidden() ? 1 : 0; 
          return (this.cachedExists != 0);
        } catch (SmbException e) {
          // An SmbException counts as hidden and is not cached, so the next call asks again.
          return true;
        } 
      case 2:
        if (this.cachedExists == -1)
          this.cachedExists = getSmb2File().isHidden() ? 1 : 0; 
        return (this.cachedExists != 0);
    } 
    return false;
  }
  
  @Override
  public InputStream openStream(String name, long length, boolean nonBuffered) {
    // Uri.Builder encodes name as one new path segment under this entry's uri.
    Uri uri = this.uri.buildUpon().appendPath(name).build();
    InputStream stream = openUriStream(uri);
    // Unless nonBuffered is set, the stream is wrapped in a 64512-byte (63 KiB)
    // BufferedCacheStream; a null stream is passed through as is.
    if (stream != null && !nonBuffered)
      stream = new BufferedCacheStream(stream, 64512); 
    return stream;
  }
  
  @Override
  public Object getRawFile() {
    // Returns the backend object itself, settling sourceKind on first use just as isHidden does.
    switch (this.sourceKind) {
      case 0:
        if (Smb2File.isSmbUri(this.uri)) {
          this.sourceKind = 2;
          return getSmb2File();
        } 
        this.sourceKind = 1;
      case 1:
        return getSmbFile();
      case 2:
        return getSmb2File();
    } 
    return null;
  }
  
  @Override
  public boolean delete() {
    // Hands the uri to the task host and reports true whatever cleanupPending does.
    CDisplayApp.getTaskHost().cleanupPending(getUri());
    return true;
  }
  
  @Override
  public long getSize() {
    switch (this.sourceKind) {
      case 0:
        // A size already known, for example from the three-argument constructor, is returned
        // without detection.
        if (this.size != -1L)
          return this.size; 
        if (Smb2File.isSmbUri(this.uri)) {
          this.size = getSmb2File().getLength();
          this.sourceKind = 2;
          return this.size;
        } 
        this.sourceKind = 1;
      case 1:
        try {
          if (this.size == -1L)
            this.size = getSmbFile().length(); 
          return this.size;
        } catch (SmbException e) {
          // 0 is returned but not cached, so a later call asks the server again.
          return 0L;
        } 
      case 2:
        if (this.size == -1L)
          this.size = getSmb2File().getLength(); 
        return this.size;
    } 
    return 0L;
  }
  
  @Override
  public String getName() {
    // One trailing slash is removed, so "Comics/" gives "Comics"; a uri with no path segment gives
    // null.
    String name = this.uri.getLastPathSegment();
    if (name != null && name.endsWith("/"))
      return name.substring(0, name.length() - 1); 
    return name;
  }
  
  @Override
  public String getDirectoryPath() {
    return this.uri.getPath();
  }
  
  @Override
  public boolean isWritable() {
    return false;
  }
  
  @Override
  public List list(Context context, boolean animated, boolean language, boolean hideHidden, boolean hideNonMedia, Object blobCache) throws IOException {
    // Modes 0 and 2 try an Smb2File listing first, where a return of 0 means success and pins
    // sourceKind to 2. The fourth and fifth flags fill the builders' showNonMediaFolders and
    // showFolders slots in that order.
    switch (this.sourceKind) {
      case 0:
      case 2:
        ArrayList<Smb2File> children = new ArrayList();
        if (getSmb2File().listChildren(children) == 0) {
          this.sourceKind = 2;
          return buildSmb2Entries(children, animated, language, hideHidden, hideNonMedia);
        } 
        // In mode 2 a failed listing throws; in mode 0 it drops the Smb2File and falls back to
        // jcifs for good.
        if (this.sourceKind == 2)
          throw new IOException(); 
        this.smb2File = null;
        this.sourceKind = 1;
      case 1:
        SmbFile[] list;
        try {
          list = getSmbFile().listFiles();
        } catch (SmbException e) {
          // An SMB error is shown to the user and gives null, while any other throwable becomes an
          // IOException.
          CDisplayApp.postMessage(e.getLocalizedMessage());
          return null;
        } catch (Throwable e) {
          throw new IOException();
        } 
        return buildEntries(list, animated, language, hideHidden, hideNonMedia);
    } 
    return null;
  }
  
  @Override
  public void setListener(FtpFileBase.ProgressListener listener) {
    // Uses the same backend choice as list, but every failure returns quietly with nothing
    // reported.
    switch (this.sourceKind) {
      case 0:
      case 2:
        ArrayList<Smb2File> children = new ArrayList();
        if (getSmb2File().listChildren(children) == 0) {
          this.sourceKind = 2;
          listNames(children, listener);
          return;
        } 
        if (this.sourceKind == 2)
          return; 
        this.smb2File = null;
        this.sourceKind = 1;
      case 1:
        SmbFile[] files;
        try {
          files = getSmbFile().listFiles();
        } catch (Throwable e) {
          return;
        } 
        listNamesNative(files, listener);
        return;
    } 
  }
  
  @Override
  public int getFileType() {
    return 2;
  }
  
  @Override
  public Uri getUri() {
    return this.uri;
  }
  
  @Override
  public String getFileName() {
    return this.uri.getLastPathSegment();
  }
  
  @Override
  public boolean isDirectory() {
    switch (this.sourceKind) {
      case 0:
        // The three-argument constructor sets this cache to 0, so such entries never ask the
        // server.
        if (this.cachedHasChildren != -1)
          return (this.cachedHasChildren != 0); 
        // Smb2File's getChildCount is a kind code (0 file, 1 folder, 2 share, 3 server), so any
        // container counts as a directory.
        if (Smb2File.isSmbUri(this.uri)) {
          this.childCount = getSmb2File().getChildCount();
          this.cachedHasChildren = (this.childCount > 0) ? 1 : 0;
          this.sourceKind = 2;
          return (this.cachedHasChildren != 0);
        } 
        this.sourceKind = 1;
      case 1:
        try {
          if (this.cachedHasChildren == -1) {
            this.cachedHasChildren = getSmbFile().isDirectory() ? 1 : 0;
            // mediaCount holds the getType() value that getIconResource switches on.
            this.mediaCount = getSmbFile().getType();
          } 
          return (this.cachedHasChildren != 0);
        } catch (SmbException e) {
          // Returns false without caching, so a later call asks again.
          return false;
        } 
      case 2:
        if (this.cachedHasChildren == -1) {
          this.childCount = getSmb2File().getChildCount();
          this.cachedHasChildren = (this.childCount > 0) ? 1 : 0;
        } 
        return (this.cachedHasChildren != 0);
    } 
    return false;
  }
  
  @Override
  public int getIconResource(boolean grid) {
    // Reads the kind value that isDirectory stores, so the folder-specific icons only appear after
    // isDirectory has run; while sourceKind is 0 the result is always folder_closed. jcifs type 4
    // (server) and Smb2File kind 3 give folder_open, while jcifs type 8 (share) and kind 2 give
    // folder_share. Any other value gives folder_closed in grid view and the superclass icon
    // otherwise.
    switch (this.sourceKind) {
      case 1:
        switch (this.mediaCount) {
          case 4:
            return R.drawable.folder_open;
          case 8:
            return R.drawable.folder_share;
        } 
        if (grid)
          return R.drawable.folder_closed; 
        return super.getIconResource(grid);
      case 2:
        switch (this.childCount) {
          case 2:
            return R.drawable.folder_share;
          case 3:
            return R.drawable.folder_open;
        } 
        if (grid)
          return R.drawable.folder_closed; 
        return super.getIconResource(grid);
    } 
    return R.drawable.folder_closed;
  }
  
  @Override
  public long getLastModified() {
    switch (this.sourceKind) {
      case 0:
        if (this.lastModified != -1L)
          return this.lastModified; 
        if (Smb2File.isSmbUri(this.uri)) {
          this.lastModified = getSmb2File().getLastModified();
          this.sourceKind = 2;
          return this.lastModified;
        } 
        this.sourceKind = 1;
      case 1:
        try {
          // As in getSize, an SMB error returns 0 without caching, so the next call retries.
          if (this.lastModified == -1L)
            this.lastModified = getSmbFile().lastModified(); 
          return this.lastModified;
        } catch (SmbException e) {
          return 0L;
        } 
      case 2:
        if (this.lastModified == -1L)
          this.lastModified = getSmb2File().getLastModified(); 
        return this.lastModified;
    } 
    return (this.lastModified != -1L) ? this.lastModified : 0L;
  }
  
  @Override
  public boolean canRename(boolean animated, boolean language) {
    // Once cached, the answer is returned without listing again.
    if (this.cachedHasMedia != -1)
      return (this.cachedHasMedia == 1); 
    switch (this.sourceKind) {
      case 0:
      case 2:
        ArrayList<Smb2File> children = new ArrayList();
        // Reports whether the listing passes hasManyMatches, with animated and language passed as
        // its two extension flags. A failed listing in mode 2, or any jcifs failure, caches false.
        if (getSmb2File().listChildren(children) == 0) {
          this.sourceKind = 2;
          this.cachedHasMedia = hasManyMatches(children, animated, language) ? 1 : 0;
          return (this.cachedHasMedia == 1);
        } 
        if (this.sourceKind == 2) {
          this.cachedHasMedia = 0;
          return false;
        } 
        this.smb2File = null;
        this.sourceKind = 1;
      case 1:
        SmbFile[] list;
        try {
          list = getSmbFile().listFiles();
        } catch (Throwable e) {
          this.cachedHasMedia = 0;
          return false;
        } 
        this.cachedHasMedia = hasManyMatchesNative(list, animated, language) ? 1 : 0;
        return (this.cachedHasMedia == 1);
    } 
    this.cachedHasMedia = 0;
    return false;
  }
  
  /**
   * NetBufferAccess over a read-only jcifs SmbRandomAccessFile. It has an LRU cache of small reads
   * keyed by file offset, holding at most 25600 bytes.
   */
  static class SmbRandomAccess implements NetBufferAccess {
    private SmbRandomAccessFile smbFile;
    
    private ByteArrayCache cache;
    
    private int position;
    
    SmbRandomAccess(Uri uri) throws IOException {
      this.cache = new ByteArrayCache(25600);
      this.position = 0;
      SmbFile file = NetFileEntry.toSmbFile(uri);
      this.smbFile = new SmbRandomAccessFile(file, "r");
    }
    
    @Override
    public long seek(long offset, int whence) {
      try {
        switch (whence) {
          case 1:
            this.smbFile.seek(this.smbFile.getFilePointer() + offset);
            break;
          case 2:
            this.smbFile.seek(this.smbFile.length() + offset);
            break;
          case 0:
            this.smbFile.seek(offset);
            break;
        } 
        return this.smbFile.getFilePointer();
      } catch (SmbException e) {
        return -1L;
      } 
    }
    
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
      long position = this.smbFile.getFilePointer();
      // small reads are cached by file position
      byte[] bytes = (byte[]) this.cache.get(position);
      // A hit needs a block cached at this very offset that is at least as long as the request;
      // for example, a cached 512-byte block serves a later 100-byte read there. The pointer is
      // moved by hand because the file was not read.
      if (bytes != null && bytes.length >= length) {
        System.arraycopy(bytes, 0, buffer, offset, length);
        this.smbFile.seek(position + length);
        return length;
      } 
      // On a miss, or when the cached block is too short, the server read moves the pointer
      // itself.
      int returnValue = this.smbFile.read(buffer, offset, length);
      // Only reads of 512 bytes or fewer are cached, keyed by their starting offset, and only the
      // bytes actually read.
      if (length <= 512 && returnValue > 0) {
        bytes = Arrays.copyOfRange(buffer, offset, offset + returnValue);
        this.cache.put(position, bytes);
      } 
      return returnValue;
    }
    
    @Override
    public void close() {
      // The cache is emptied and both fields are set to null, so the object cannot be used after
      // close; errors on close are ignored.
      this.cache.trimToSize(0);
      this.cache = null;
      try {
        this.smbFile.close();
      } catch (IOException iOException) {}
      this.smbFile = null;
    }
  }
  
  /**
   * Weighs each entry by its array length, so maxSize counts bytes and the least recently used
   * blocks are evicted first.
   */
  static class ByteArrayCache extends LruCache {
    ByteArrayCache(int maxSize) {
      super(maxSize);
    }
    
    protected int sizeOfEntry(Long key, byte[] value) {
      return value.length;
    }
    
    @Override
    protected int sizeOf(Object key, Object value) {
      return sizeOfEntry((Long) key, (byte[]) value);
    }
  }
}
