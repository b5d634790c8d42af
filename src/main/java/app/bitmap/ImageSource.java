/*
 * Abstract image holder with reference counting through retain and release, size queries, and
 * access to its bitmap directly, as a snapshot or as a copy.
 */
package app.bitmap;

import android.graphics.Bitmap;

public abstract class ImageSource
{
    public abstract void retain();
    public abstract int release();
    public abstract int getByteSize();
    public abstract int getWidth();
    public abstract int getHeight();
    public abstract int getPixelCount();
    public abstract Bitmap getSnapshot();
    public abstract Bitmap getBitmap();
    public abstract Bitmap getBitmapCopy();
}
