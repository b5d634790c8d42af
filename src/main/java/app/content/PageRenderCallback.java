/*
 * Holds a thumbnail render task, a reader, a target canvas and a flag. On each frame it passes all
 * four, with the frame's buffer, three ints and three flags, to the static renderFrame. The
 * captured values are final, so an instance always renders into the same canvas with the same
 * settings.
 */
package app.content;

import android.graphics.Canvas;

import app.media.WebpFrameExtractor;

import com.galdenor.cdisplay.reader.PagedDocumentController;

/**
 * Lambda replacement for thumbnail re-render FrameCallback.
 */
public final class PageRenderCallback implements WebpFrameExtractor.FrameCallback {
    public final PageLoader.ThumbnailRenderTask configHolder;
    public final PagedDocumentController reader;
    public final Canvas canvas;
    public final boolean useCanvas;

    public PageRenderCallback(PageLoader.ThumbnailRenderTask loadTask, PagedDocumentController renderer, Canvas targetCanvas, boolean renderToCanvas) {
        this.configHolder = loadTask;
        this.reader = renderer;
        this.canvas = targetCanvas;
        this.useCanvas = renderToCanvas;
    }

    @Override
    public final void onFrame(byte[] buffer, int first, int second, int third, boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
        PageLoader.ThumbnailRenderTask.renderFrame(configHolder, reader, canvas, useCanvas, buffer, first, second, third, firstFlag, secondFlag, thirdFlag);
    }
}
