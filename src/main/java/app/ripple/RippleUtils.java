/*
 * Static helpers for ripples and drawable state. sanitizeDefaultColor turns a null color list into
 * a transparent one. On API 22 to 27 it also logs a warning when the default color is transparent
 * but the enabled-and-pressed color is not. createRipple builds a ripple clipped to an oval inset
 * from the edges. isEnabledInteractive tells whether a state set is both enabled and focused,
 * pressed or hovered; StatefulShapeDrawable uses it to decide whether to draw.
 */
package app.ripple;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.Log;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;

public abstract class RippleUtils {
    public static final boolean rippleSupported = true;
    private static final int[] statePressed = new int[]{android.R.attr.state_pressed};
    static final String TAG = RippleUtils.class.getSimpleName();
    private static final int[] stateHoveredFocused = new int[]{
            android.R.attr.state_hovered,
            android.R.attr.state_focused
    };
    private static final int[] stateFocused = new int[]{android.R.attr.state_focused};
    private static final int[] stateHovered = new int[]{android.R.attr.state_hovered};
    private static final int[] stateSelectedPressed = new int[]{
            android.R.attr.state_selected,
            android.R.attr.state_pressed
    };
    private static final int[] stateSelectedHoveredFocused = new int[]{
            android.R.attr.state_selected,
            android.R.attr.state_hovered,
            android.R.attr.state_focused
    };
    private static final int[] stateSelectedFocused = new int[]{
            android.R.attr.state_selected,
            android.R.attr.state_focused
    };
    private static final int[] stateSelectedHovered = new int[]{
            android.R.attr.state_selected,
            android.R.attr.state_hovered
    };
    private static final int[] stateSelected = new int[]{android.R.attr.state_selected};
    /**
     * Probe set for sanitizeDefaultColor: a list whose default is transparent but whose color for
     * this set is visible triggers the warning.
     */
    private static final int[] stateEnabledPressed = new int[]{
            android.R.attr.state_enabled,
            android.R.attr.state_pressed
    };

    public static ColorStateList sanitizeDefaultColor(ColorStateList colorStateList) {
        if (colorStateList != null) {
            // The list is returned unchanged either way; this check only logs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1
                    && Color.alpha(colorStateList.getDefaultColor()) == 0
                    && Color.alpha(colorStateList.getColorForState(stateEnabledPressed, 0)) != 0) {
                Log.w(TAG, "Use a non-transparent color for the default color as it will be used to finish ripple animations.");
            }
            return colorStateList;
        } else {
            // Null becomes a single fully transparent color, so callers never receive null.
            return ColorStateList.valueOf(0);
        }
    }

    public static Drawable createRipple(Context context, int strokeWidth) {
        return RippleBackground.buildBackground(context, strokeWidth);
    }

    public static boolean isEnabledInteractive(int[] states) {
        boolean hasEnabled = false;
        boolean hasInteractive = false;
        // Order in the array does not matter, and other states such as selected are ignored. For
        // example, {enabled, pressed} gives true, while {pressed} alone or {enabled, selected}
        // gives false.
        for (int state : states) {
            if (state == android.R.attr.state_enabled) {
                hasEnabled = true;
            } else if (state == android.R.attr.state_focused
                    || state == android.R.attr.state_pressed
                    || state == android.R.attr.state_hovered) {
                hasInteractive = true;
            }
        }

        return hasEnabled && hasInteractive;
    }

    private static abstract class RippleBackground {
        private static Drawable buildBackground(Context context, int strokeWidth) {
            GradientDrawable innerShape = new GradientDrawable();
            // The mask's color is never drawn; the opaque white only marks where the ripple may
            // appear.
            innerShape.setColor(Color.WHITE);
            innerShape.setShape(GradientDrawable.OVAL);
            // The oval shrinks by strokeWidth on every side: a width of 4 on a 48-pixel view
            // leaves a 40-pixel oval.
            Drawable insetDrawable = new InsetDrawable(innerShape, strokeWidth, strokeWidth, strokeWidth, strokeWidth);
            // There is no content layer. The highlight color comes from the theme's
            // colorControlHighlight and falls back to transparent when the attribute is missing.
            return new RippleDrawable(ColorStateList.valueOf(MaterialColors.getColor(context, R.attr.colorControlHighlight, Color.TRANSPARENT)), null, insetDrawable);
        }

    }

}
