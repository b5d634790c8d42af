/*
 * Runnable holding one ComicDatabase.Location; running it passes that location to the static
 * SettingsFragment.removeCacheItem.
 */
package app.actions;

import app.comics.ComicDatabase;

import com.galdenor.cdisplay.settings.SettingsFragment;

public final class SheetActionRunnable implements Runnable {
    public final ComicDatabase.Location action;

    public SheetActionRunnable(ComicDatabase.Location action) {
        this.action = action;
    }

    @Override
    public final void run() {
        SettingsFragment.removeCacheItem(action);
    }
}
