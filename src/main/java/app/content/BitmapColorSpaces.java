/*
 * Writes the given ColorSpace straight into a BitmapFactory.Options instance's outColorSpace
 * field.
 */
package app.content;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;

public abstract class BitmapColorSpaces {
	public static void setColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
		options.outColorSpace = colorSpace;
	}
}
