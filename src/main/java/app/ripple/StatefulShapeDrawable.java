/*
 * Wraps a MaterialShapeDrawable in a ConstantState and forwards bounds, drawable state, alpha,
 * color filter, tint and shape model to it. onStateChange runs each new state set through
 * RippleUtils.isEnabledInteractive and stores the answer in the state's stateful flag. draw checks
 * that flag before drawing the inner shape. Drawables made from the constant state get their own
 * inner drawable, built from the inner one's constant state.
 */
package app.ripple;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.TintAwareDrawable;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;

/**
 * Draws the wrapped MaterialShapeDrawable only while the view is enabled and focused, pressed or hovered. In
 * every other state it draws nothing.
 */
public class StatefulShapeDrawable extends Drawable implements Shapeable, TintAwareDrawable {
    /**
     * Replaced by mutate; getConstantState hands this object out.
     */
    private ShapeState state;

    private StatefulShapeDrawable(ShapeState state) {
        this.state = state;
    }

    public StatefulShapeDrawable(ShapeAppearanceModel shapeAppearanceModel) {
        this(new ShapeState(new MaterialShapeDrawable(shapeAppearanceModel)));
    }

    /**
     * Every call swaps in a fresh state holding a new MaterialShapeDrawable from the old one's constant state.
     * Later setters then no longer touch drawables created from the earlier state.
     */
    public StatefulShapeDrawable mutate() {
        state = new ShapeState(state);
        return this;
    }

    public void draw(Canvas canvas) {
        if (state.stateful) state.shapeDrawable.draw(canvas);
    }

    public ConstantState getConstantState() {
        return state;
    }

    public int getOpacity() {
        // Reports the inner drawable's opacity even while nothing is being drawn.
        return state.shapeDrawable.getOpacity();
    }

    public boolean isStateful() {
        // Always true, so the view passes every state change on to onStateChange.
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The inner drawable draws within its own bounds, so they must follow this drawable's
        // bounds.
        state.shapeDrawable.setBounds(bounds);
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean superChanged = super.onStateChange(stateSet);
        // The inner drawable receives the same state set, so its own state-dependent colors follow
        // it.
        boolean shapeChanged = state.shapeDrawable.setState(stateSet);
        boolean result = superChanged || shapeChanged;
        boolean interactive = RippleUtils.isEnabledInteractive(stateSet);
        // For example, {enabled, focused} flips the flag to true and returns true, so the view
        // redraws and the shape appears. A later {enabled} flips the flag back and hides the
        // shape.
        if (state.stateful != interactive) {
            state.stateful = interactive;
            result = true;
        }
        return result;
    }

    public void setAlpha(int i) {
        state.shapeDrawable.setAlpha(i);
    }

    public void setColorFilter(ColorFilter colorFilter) {
        state.shapeDrawable.setColorFilter(colorFilter);
    }

    public void setShapeAppearanceModel(ShapeAppearanceModel shapeappearancemodel) {
        state.shapeDrawable.setShapeAppearanceModel(shapeappearancemodel);
    }

    public ShapeAppearanceModel getShapeAppearanceModel() {
        return state.shapeDrawable.getShapeAppearanceModel();
    }

    public void setTint(int i) {
        state.shapeDrawable.setTint(i);
    }

    public void setTintList(ColorStateList colorstatelist) {
        state.shapeDrawable.setTintList(colorstatelist);
    }

    public void setTintMode(PorterDuff.Mode mode) {
        state.shapeDrawable.setTintMode(mode);
    }

    static final class ShapeState extends ConstantState {
        MaterialShapeDrawable shapeDrawable;
        /**
         * Starts false, so nothing is drawn until the first enabled interactive state.
         */
        boolean stateful;

        public ShapeState(ShapeState state) {
            // The inner drawable's constant state must produce a MaterialShapeDrawable, otherwise the cast
            // throws.
            shapeDrawable = (MaterialShapeDrawable) state.shapeDrawable.getConstantState().newDrawable();
            // The flag is copied, so a new drawable shows or hides the shape like its source until
            // its own next state change.
            stateful = state.stateful;
        }

        public ShapeState(MaterialShapeDrawable materialshapedrawable) {
            shapeDrawable = materialshapedrawable;
            stateful = false;
        }

        public int getChangingConfigurations() {
            // Reports no configuration changes that would require reloading.
            return 0;
        }

        public StatefulShapeDrawable newDrawable() {
            // Each new drawable gets its own ShapeState through the copy constructor.
            return new StatefulShapeDrawable(new ShapeState(this));
        }

    }

}
