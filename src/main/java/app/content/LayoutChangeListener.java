/*
 * Grid layout listener that passes every measured layout (column count, column size, row height
 * and gaps) to BaseItemList.setThumbSize for its owning list.
 */
package app.content;

import com.galdenor.cdisplay.imaging.MediaUtils;

public final class LayoutChangeListener implements MediaUtils.GridLayoutListener {
    public final BaseItemList owner;

    public LayoutChangeListener(BaseItemList owner) {
        this.owner = owner;
    }

    @Override
    public final void onLayout(int columnCount, int columnWidth, int columnHeight, int rowHeight, int gapX, int gapY) {
        BaseItemList.setThumbSize(this.owner, columnCount, columnWidth, columnHeight, rowHeight, gapX, gapY);
    }
}
