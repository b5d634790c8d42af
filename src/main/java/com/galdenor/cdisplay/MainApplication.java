package com.galdenor.cdisplay;

import app.content.CDisplayApp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application class named in the manifest: the concrete CDisplayApp.
 */
public class MainApplication extends CDisplayApp {
    /**
     * Folder covers held in memory, keyed by the folder entry's URI string. A cover leaves the
     * map when UriUtils.invalidateFolderCover deletes it.
     */
    public final Map folderCovers = new ConcurrentHashMap();

    /**
     * The cached cover file of the folder with this key was deleted: its thumbnail is dropped
     * from memory and its key from openKeys, so the list loads a new cover on the next bind.
     */
    public void onFolderCoverDeleted(String key) {
        this.evictThumbnail(key);
        this.openKeys.remove(key);
    }
}
