/*
 * Supplies the standard sRGB named color space as the default for callers.
 */
package app.content;

import android.graphics.ColorSpace;

public abstract class ColorSpaceUtils {
	public static ColorSpace.Named defaultColorSpace() {
		return ColorSpace.Named.SRGB;
	}
}
