/*
 * Runnable that, when executed, calls PageLoader.cleanUp on the loader captured at construction.
 */
package app.content;

public final class DeferredTask implements Runnable {
    public final PageLoader target;

    public DeferredTask(PageLoader target) {
        this.target = target;
    }

    @Override
    public final void run() {
        PageLoader.cleanUp(this.target);
    }
}
