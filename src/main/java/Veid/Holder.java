/*
 * Wraps one non-null object as a ValueSource whose get returns it; of throws NullPointerException
 * with a message when given null.
 */
package Veid;

public final class Holder implements ValueSource {
    private static final Holder EMPTY = new Holder(null);
    private final Object value;

    private Holder(Object value) {
        this.value = value;
    }

    public static ValueSource of(Object obj) {
        return new Holder(Preconditions.requireNonNullMessage(obj, "instance cannot be null"));
    }

    @Override
    public Object get() {
        return value;
    }
}
