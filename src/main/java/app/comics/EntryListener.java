/*
 * Receives progress callbacks and passes each reported name and its three numbers to
 * NetFileEntry.collectName, together with the held list.
 */
package app.comics;

import java.util.List;

public final class EntryListener implements FtpFileBase.ProgressListener {
    public final List entries;

    public EntryListener(List list) {
        this.entries = list;
    }

    @Override
    public final void onProgress(String str, int i, int i2, int i3) {
        NetFileEntry.collectName(this.entries, str, i, i2, i3);
    }
}
