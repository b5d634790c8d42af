/*
 * Static checks that either return the argument unchanged or throw, raising NullPointerException
 * for null arguments or IllegalStateException naming the class that must be set.
 */
package Veid;

public abstract class Preconditions {
    public static Object requireNonNull(Object o) {
        // Calling getClass on a null reference throws NullPointerException, which makes this the
        // whole check.
        o.getClass();
        return o;
    }

    public static Object requireNonNullMessage(Object obj, String msg) {
        if (obj == null) {
            throw new NullPointerException(msg);
        } else {
            return obj;
        }
    }

    public static void requireSet(Object obj, Class cls) {
        if (obj == null) {
            throw new IllegalStateException(cls.getCanonicalName() + " must be set");
        }
    }
}
