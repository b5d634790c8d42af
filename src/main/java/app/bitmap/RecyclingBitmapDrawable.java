/*
 * BitmapDrawable that holds one reference on an ImageSource for as long as it is shown. The
 * constructor draws the source's snapshot and retains the source. recycle(ImageView) releases that
 * reference when the view's drawable is, or ends in, such a drawable, and then clears the view.
 */
package app.bitmap;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import java.util.Objects;

import app.content.CDisplayApp;

public class RecyclingBitmapDrawable extends BitmapDrawable
{
	private ImageSource source;
	
	public RecyclingBitmapDrawable(ImageSource src)
	{
		super(CDisplayApp.getInstance().getResources(), src.getSnapshot());
		this.source = src;
		this.source.retain();
	}
	
	/**
	 * Returns true whenever the view had any drawable, even one left in place, and false only for
	 * an empty view.
	 */
	public static boolean recycle(ImageView view)
	{		
		Drawable drawable = view.getDrawable();
		if ( drawable != null )
		{
			if ( drawable instanceof RecyclingBitmapDrawable )
			{
				((RecyclingBitmapDrawable) drawable).releaseSource();
				view.setImageDrawable(null);
			}
			else if ( drawable instanceof TransitionDrawable )
			{
				// Only layer 1 of a TransitionDrawable is checked, which is the layer a cross-fade
				// ends on.
				Drawable litem = ((TransitionDrawable) drawable).getDrawable(1);
				if ( litem instanceof RecyclingBitmapDrawable )
				{
					((RecyclingBitmapDrawable) litem).releaseSource();
					view.setImageDrawable(null);
				}
			}
			
			return true;
		}
		
		return false;
	}

	public void releaseSource()
	{
		if ( source != null )
		{
			// The source is dropped once release reports 0; after that, further calls do nothing.
			if ( source.release() == 0 )
				source = null;
		}
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		if ( this == obj )
			return true;
		
		if ( obj == null )
			return false;
		
		if ( getClass() != obj.getClass() )
			return false;
		
		RecyclingBitmapDrawable other = (RecyclingBitmapDrawable) obj;
		
		// Drawables are equal when their sources are equal, so two drawables that have both
		// dropped their sources to null also compare equal.
		return Objects.equals(source, other.source);
	}
	
	@Override
	public int hashCode() 
	{
		return Objects.hash(source);
	}
}
