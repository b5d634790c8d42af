package Xail;

import android.view.animation.Interpolator;

/**
 * Implementation of {@link Interpolator} that uses piecewise linear interpolation to interpolate given values.
 */
abstract class PiecewiseInterpolator implements Interpolator {
    private final float[] values;
    private final float s; // step

    protected PiecewiseInterpolator(final float[] values) {
        this.values = values;
        // Needs at least two values; with one, s is infinite.
        this.s = 1f / (values.length - 1);
    }
    /**
     * Calculates the interpolation for the given inputs.
     * <p>
     * Since the value included in a {@link PiecewiseInterpolator} is sampled in equal steps, we only need to
     * interpolate between values i and i+1 when t lies between `s * i` and `s * (i + 1)`.
     */
    public float getInterpolation(float t) {
        if (t >= 1f) return 1f;
        if (t <= 0f) return 0f;
        // Clamped to length-2 so values[i+1] exists. Example: 5 values and t=0.6 give i=2 and
        // s=0.25, so the result is values[2] + 0.4*(values[3]-values[2]).
        final int i = Math.min((int) ((values.length-1) * t), values.length-2); // safe index
        return values[i] + (t - s * i) / s * (values[i+1] - values[i]);
    }

}
