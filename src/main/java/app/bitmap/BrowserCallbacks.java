/*
 * Callbacks that a browser host receives for opened links and items, changed locations, reload and
 * close requests, and fullscreen and toolbar state changes.
 */
package app.bitmap;

import android.net.Uri;

import app.comics.ComicDatabase;

public interface BrowserCallbacks
{
    void onLinkOpened(final Uri uri, final String uriString);
    void onItemOpened(final ComicDatabase.BookEntry entry);
    void onItemChanged(final ComicDatabase.Location location);
    void onReloadRequested();
    void setFullscreen(final boolean fullScreen);
    void setToolbarState(final boolean visible, final boolean back, final boolean forward);
    void onClose();
}
