/*
 * Resolves a named color space constant to its ColorSpace instance.
 */
package app.content;

import android.graphics.ColorSpace;

public abstract class ColorSpaceLookup {
    public static ColorSpace getColorSpace(ColorSpace.Named id) {
        return ColorSpace.get(id);
    }
}
