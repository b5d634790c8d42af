/*
 * Returns the numeric id Android assigns to the given color space.
 */
package app.content;

import android.graphics.ColorSpace;

public abstract class ColorSpaceId {
    public static int getId(ColorSpace colorSpace) {
        return colorSpace.getId();
    }
}
