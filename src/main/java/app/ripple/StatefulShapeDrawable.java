package app.ripple;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.TintAwareDrawable;

import d.Aki0_2;
import d.Luug_2;
import d.pu1u_2;

/**
 * Draws the wrapped pu1u_2 only while the view is enabled and focused, pressed or hovered. In
 * every other state it draws nothing.
 */
public class StatefulShapeDrawable extends Drawable implements Aki0_2, TintAwareDrawable {
    private ShapeState state;

    private StatefulShapeDrawable(ShapeState state) {
        this.state = state;
    }

    public StatefulShapeDrawable(Luug_2 shapeAppearanceModel) {
        this(new ShapeState(new pu1u_2(shapeAppearanceModel)));
    }

    /**
     * Every call swaps in a fresh state holding a new pu1u_2 from the old one's constant state.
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
        return state.shapeDrawable.getOpacity();
    }

    /**
     * Always true, so the framework delivers state changes even while nothing is drawn.
     */
    public boolean isStateful() {
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        state.shapeDrawable.setBounds(bounds);
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean superChanged = super.onStateChange(stateSet);
        boolean shapeChanged = state.shapeDrawable.setState(stateSet);
        boolean result = superChanged || shapeChanged;
        boolean interactive = RippleUtils.isEnabledInteractive(stateSet);
        // Reports a change when visibility flips, even if the inner drawable's state did not
        // change. This forces a redraw.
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

    public void setShapeAppearanceModel(Luug_2 shapeappearancemodel) {
        state.shapeDrawable.setShapeAppearanceModel(shapeappearancemodel);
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
        pu1u_2 shapeDrawable;
        boolean stateful;

        public ShapeState(ShapeState state) {
            // The inner drawable's constant state must produce a pu1u_2, otherwise the cast
            // throws.
            shapeDrawable = (pu1u_2) state.shapeDrawable.getConstantState().newDrawable();
            stateful = state.stateful;
        }

        public ShapeState(pu1u_2 materialshapedrawable) {
            shapeDrawable = materialshapedrawable;
            stateful = false;
        }

        public int getChangingConfigurations() {
            return 0;
        }

        public StatefulShapeDrawable newDrawable() {
            return new StatefulShapeDrawable(new ShapeState(this));
        }

    }

}
