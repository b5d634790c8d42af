package com.galdenor.cdisplay.reader;

import com.galdenor.cdisplay.imaging.MediaUtils;

/**
 * Hands the sizes measured by MediaUtils.computeGridLayout to the controller, unchanged and in
 * the order they arrive.
 */
public final class ViewSizeListener implements MediaUtils.GridLayoutListener {
    public final PagedDocumentController controller;

    public ViewSizeListener(PagedDocumentController controller) {
        this.controller = controller;
    }

    @Override
    public void onLayout(int cols, int textHeight, int itemHeight, int scaledHeight, int itemWidth, int scaledItemWidth) {
        PagedDocumentController.updateViewSize(controller, cols, textHeight, itemHeight, scaledHeight, itemWidth, scaledItemWidth);
    }
}
