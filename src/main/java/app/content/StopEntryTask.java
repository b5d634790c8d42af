/*
 * Runnable built by SelectionState.reloadAll; when run, it releases the captured book entry with
 * false through SelectionState.stopEntry.
 */
package app.content;

import app.comics.ComicDatabase;

public final class StopEntryTask implements Runnable {

    public final ComicDatabase.BookEntry entry;

    public StopEntryTask(ComicDatabase.BookEntry entry) {
        this.entry = entry;
    }

    @Override
    public final void run() {
        SelectionState.stopEntry(this.entry);
    }
}
