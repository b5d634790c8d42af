/*
 * Defines the file contract that FtpFile implements: metadata getters, listing, deletion and
 * renaming rules, plus defaults that subclasses may override. The default listener setter does
 * nothing and the default openStream returns null. The icon is chosen from the archive type code
 * that ComicDatabase derives from the file name and the directory flag.
 */
package app.comics;

import android.content.Context;
import android.net.Uri;

import com.galdenor.cdisplay.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public abstract class FtpFileBase {
    public abstract boolean isHidden();

    public abstract boolean canRename(boolean z, boolean z2);

    public abstract boolean delete();

    public abstract String getDirectoryPath();

    public abstract String getFileName();

    public abstract int getFileType();

    public abstract long getLastModified();

    public abstract String getName();

    public abstract Object getRawFile();

    public abstract long getSize();

    public abstract Uri getUri();

    public abstract boolean isDirectory();

    public abstract boolean isWritable();

    public abstract List list(Context context, boolean z, boolean z2, boolean z3, boolean z4, Object obj) throws IOException;

    public void setListener(ProgressListener listener) {
    }

    /**
     * The default has no stream to give and returns null whatever the arguments.
     */
    public InputStream openStream(String name, long requiredSize, boolean ignoreCache) {
        return null;
    }

    public interface ProgressListener {
        void onProgress(String str, int i, int i2, int i3);
    }

    public int getIconResource(boolean opened) {
        if (opened) {
            return R.drawable.ic_location_root;
        }
        // Codes 0 to 3 pick the folder, archive, file and PDF icons. Any other code returns 0.
        switch (ComicDatabase.archiveType(getFileName(), isDirectory())) {
            case 0:
                return R.drawable.ic_type_folder;
            case 1:
                return R.drawable.ic_type_archive;
            case 2:
                return R.drawable.ic_type_file;
            case 3:
                return R.drawable.ic_type_pdf;
            default:
                return 0;
        }
    }
}
