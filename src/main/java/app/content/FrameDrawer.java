/*
 * Adapts the frame extractor's callback to page rendering. Each frame's byte range, duration and
 * flags go to PageRenderTask.drawFrame, together with the renderer, document controller, canvas
 * and invert flag captured at construction.
 */
package app.content;

import android.graphics.Canvas;

import app.media.WebpFrameExtractor.FrameCallback;

import com.galdenor.cdisplay.reader.PagedDocumentController;

public final class FrameDrawer implements FrameCallback {
	public final PageLoader.PageRenderTask renderer;
	public final PagedDocumentController state;
	public final Canvas canvas;
	public final boolean invert;
	
	public FrameDrawer(PageLoader.PageRenderTask renderer, PagedDocumentController state, Canvas canvas, boolean invert) {
		this.renderer = renderer;
		this.state = state;
		this.canvas = canvas;
		this.invert = invert;
	}
	
	@Override
	public final void onFrame(byte[] start, int frameDataStart, int bytes, int duration, boolean opaque, boolean clearNextCanvas, boolean start2) {
		PageLoader.PageRenderTask.drawFrame(renderer, state, canvas, invert, start,
		frameDataStart, bytes, duration, opaque, clearNextCanvas, start2);
	}
}
