/*
 * Runnable that, when run, clears the cache for the CacheClearSheet it holds.
 */
package app.actions;

public final class ClearActionRunnable implements Runnable {
    public final CacheClearSheet sheet;

    public ClearActionRunnable(CacheClearSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public final void run() {
        CacheClearSheet.runClearAction(sheet);
    }
}
