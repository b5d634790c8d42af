/*
 * Saves a canvas layer with an alpha value, passing Canvas.ALL_SAVE_FLAG only on API level 21 and
 * below and using the flagless overload above that level.
 */
package biec;

import android.graphics.Canvas;
import android.os.Build;

public abstract class SaveLayerCompat {
	public static int saveLayerAlphaCompat(Canvas canvas, float bounds_left, float bounds_top,
	float bounds_right, float bounds_bottom, int alpha) {
		if (Build.VERSION.SDK_INT > 21)
			return canvas.saveLayerAlpha(bounds_left, bounds_top, bounds_right, bounds_bottom, alpha);
		else
			return canvas.saveLayerAlpha(bounds_left, bounds_top, bounds_right, bounds_bottom, alpha, Canvas.ALL_SAVE_FLAG);
	}
}
