/*
 * Declares how insets, a background drawable and shadow presence are handled.
 */
package app.shadow;

import android.graphics.drawable.Drawable;

public interface ShadowHost {
	void setInsets(int left, int top, int right, int bottom);

	boolean hasShadow();

	void setBackground(Drawable drawable);
}
