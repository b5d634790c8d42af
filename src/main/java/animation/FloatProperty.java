/*
 * Float-typed Property whose generic set casts the value to Float and unboxes it into
 * setFloatValue, which subclasses implement along with get.
 */
package animation;

import android.util.Property;

public abstract class FloatProperty extends Property {

    public FloatProperty(String name) {
        super(Float.class, name);
    }

    public abstract void setFloatValue(Object obj, float value);

    public final void setFloat(Object obj, Float value) {
        setFloatValue(obj, value.floatValue());
    }

    @Override
    public void set(Object obj, Object value) {
        // A value that is not a Float throws ClassCastException here; a null value fails when
        // setFloat unboxes it.
        setFloat(obj, (Float) value);
    }
}
