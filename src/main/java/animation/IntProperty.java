/*
 * Integer-typed Property whose generic set casts and unboxes the value into setIntValue;
 * subclasses implement setIntValue and get.
 */
package animation;

import android.util.Property;

public abstract class IntProperty extends Property {

	public IntProperty(String name) {
		super(Integer.class, name);
	}

	abstract public void setIntValue(Object obj, int value);

	final public void setInt(Object obj, Integer value) {
		setIntValue(obj, value.intValue());
	}

	@Override
	public void set(Object obj, Object value) {
		// A non-Integer value throws ClassCastException, and null fails at unboxing in setInt.
		setInt(obj, (Integer) value);
	}
}
