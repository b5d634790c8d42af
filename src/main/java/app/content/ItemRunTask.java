/*
 * Runnable that calls BaseItemList.callSetupContent on the captured list when it runs.
 */
package app.content;

public final class ItemRunTask implements Runnable {
    public final BaseItemList item;

    public ItemRunTask(BaseItemList item) {
        this.item = item;
    }

    @Override
    public final void run() {
        BaseItemList.callSetupContent(this.item);
    }
}
