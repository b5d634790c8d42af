/*
 * Reference-counted view over an ImageSource. The constructor and acquire each call retain, and
 * releaseIfUnused calls release and drops the source once the count reaches zero. After that,
 * every getter returns null, false or 0. getDuration reports the source's pixel count, and only
 * while a snapshot exists.
 */
package app.frame;

import app.bitmap.ImageSource;

import android.graphics.Bitmap;

public class FrameHandle {

    private ImageSource source;

    public FrameHandle(ImageSource source) {
        // retain is called directly, so source must be non-null here; the null checks elsewhere
        // cover the state after release.
        this.source = source;
        source.retain();
    }

    public Bitmap getBitmap() {
        return source != null ? source.getBitmap() : null;
    }

    public void acquire() {
        if (source != null) {
            source.retain();
        }
    }

    public boolean hasBitmap() {
        return source != null && source.getSnapshot() != null;
    }

    public int getByteCount() {
        return source != null ? source.getByteSize() : 0;
    }

    public void releaseIfUnused() {
        if (source != null && source.release() == 0) {
            source = null;
        }
    }

    public int getWidth() {
        return source != null ? source.getWidth() : 0;
    }

    public int getHeight() {
        return source != null ? source.getHeight() : 0;
    }

    public int getDuration() {
        return hasBitmap() ? source.getPixelCount() : 0;
    }
}
