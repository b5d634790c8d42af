/*
 * Reads the pixel config that a BitmapFactory decode recorded in the given Options.
 */
package app.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public abstract class BitmapConfigAccess {
    public static Bitmap.Config getOutConfig(BitmapFactory.Options options) {
        return options.outConfig;
    }
}
