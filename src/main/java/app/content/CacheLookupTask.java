/*
 * Runnable holding a selection, a URI and a task queue; when run, it hands the selection's entry
 * for that URI to the queue.
 */
package app.content;

import android.net.Uri;

public final class CacheLookupTask implements Runnable {
    public final SelectionState target;
    public final Uri uri;
    public final MediaTaskQueue callback;

    public CacheLookupTask(SelectionState target, Uri uri, MediaTaskQueue callback) {
        this.target = target;
        this.uri = uri;
        this.callback = callback;
    }

    @Override
    public final void run() {
        SelectionState.forwardUri(this.target, this.uri, this.callback);
    }
}
