/*
 * ImageSource over a single Bitmap with a manual reference count. retain and release change the
 * count under the object's lock. The release that brings the count to 0 recycles the Bitmap and
 * drops it; after that, the size getters return 0 and the bitmap getters return null.
 */
package app.bitmap;

import android.graphics.Bitmap;

import java.util.Locale;

public class RefCountedBitmap extends ImageSource
{
	public Bitmap bitmap;
	private int refCount;
	
	public RefCountedBitmap(final Bitmap bmp)
	{
		bitmap = bmp;
		refCount = 0;
	}
	
	public Bitmap getBitmap()
	{
		return bitmap;
	}
	
	public void retain()
	{
		synchronized ( this )
		{
			++refCount;
		}
	}
	
	@Override
	public int getByteSize()
	{
		// Always returns 0, whatever the bitmap's size.
		return 0;
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}
	
	@Override
	public int getHeight()
	{
		return bitmap != null ? bitmap.getHeight() : 0;
	}
	
	@Override
	public int getWidth()
	{
		return bitmap != null ? bitmap.getWidth() : 0;
	}
	
	@Override
	public Bitmap getBitmapCopy()
	{
		// The copy is a new mutable Bitmap in the same config, so it is unaffected when this
		// bitmap is recycled later.
		return bitmap != null ? bitmap.copy(bitmap.getConfig(), true) : null;
	}
	
	public int getPixelCount()
	{
		return bitmap != null ? bitmap.getHeight() * bitmap.getWidth() : 0;
	}
	
	public Bitmap getSnapshot()
	{
		return bitmap;
	}
	
	public int release()
	{
		synchronized ( this )
		{
			// The count starts at 0. Example: retain twice and release once returns 1; the next
			// release returns 0 and recycles the bitmap.
			if ( --refCount == 0 )
			{
				bitmap.recycle();
				bitmap = null;
			}
		}
		return refCount;
	}
	
	@Override
	public String toString()
	{
		return bitmap != null ? String.format(Locale.US, "W%dxH%d",
				bitmap.getWidth(), bitmap.getHeight()) : "NULL";
	}
}
