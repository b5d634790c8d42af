/*
 * Overwrites the outConfig field of a BitmapFactory.Options object with the given pixel config.
 */
package app.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public abstract class BitmapConfigWriter {
    public static void setOutConfig(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }
}
