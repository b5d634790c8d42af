/*
 * Forwards progress reports from an FtpFileBase source to an EntryListener, widening the int file
 * size to long.
 */
package app.data;

import app.comics.FtpFileBase;

public final class ListenerAdapter implements FtpFileBase.ProgressListener {
    
    public final EntryListener target;
    
    public ListenerAdapter(EntryListener target) {
        this.target = target;
    }

    public final void onProgress(String url, int fileSize, int width,
            int height) {
        this.target.addEntry(url, fileSize, width, height);
    }
}
