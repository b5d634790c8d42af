/*
 * Returns the colour space that a bitmap decode stored in the given options.
 */
package app.content;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;

public abstract class BitmapColorSpaces2 {
  public static ColorSpace getOutColorSpace(BitmapFactory.Options options) {
    return options.outColorSpace;
  }
}
