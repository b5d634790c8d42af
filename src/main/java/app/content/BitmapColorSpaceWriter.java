/*
 * Sets the color space a BitmapFactory decode should prefer by writing it straight into the given
 * Options.
 */
package app.content;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;

public abstract class BitmapColorSpaceWriter {
    public static void setInPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }
}
