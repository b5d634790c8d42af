/*
 * A single shared FtpFileBase that stands for no file. It has empty names and paths, a zero size,
 * date and type, and is neither hidden, writable nor a directory. It refuses delete and rename and
 * lists null, so its uri is the only value that sets it apart.
 */
package app.comics;

import android.content.Context;
import android.net.Uri;

import java.util.List;

public class EmptyFileSource extends FtpFileBase {
    public static final EmptyFileSource INSTANCE = new EmptyFileSource();

    /**
     * Built once, so every getUri call returns the same uri, whose scheme is "separator".
     */
    private static final Uri SEPARATOR_URI = new Uri.Builder().scheme("separator").build();

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public Object getRawFile() {
        return null;
    }

    @Override
    public boolean delete() {
        return false;
    }

    @Override
    public long getSize() {
        return 0L;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public String getDirectoryPath() {
        return "";
    }

    @Override
    public boolean isWritable() {
        return false;
    }

    @Override
    public List list(Context context, boolean includeImages, boolean includeVideos, boolean includeEmptyBooks, boolean recursive, Object blobCache) {
        // Returns null rather than an empty list, so callers must check for it.
        return null;
    }

    @Override
    public int getFileType() {
        return 0;
    }

    @Override
    public Uri getUri() {
        return SEPARATOR_URI;
    }

    @Override
    public String getFileName() {
        return "";
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public long getLastModified() {
        return 0L;
    }

    @Override
    public boolean canRename(boolean includeImages, boolean includeVideos) {
        return false;
    }
}
