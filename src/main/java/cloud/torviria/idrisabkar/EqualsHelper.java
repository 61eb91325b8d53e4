package cloud.torviria.idrisabkar;

/**
 * Null-safe equality of two values.
 */
public final class EqualsHelper {

    private EqualsHelper() {
    }

    /** True when both are null or a equals b. */
    public static boolean areEqual(Object a, Object b) {
        // a == b covers both being null and the same object.
        return a == b || (a != null && a.equals(b));
    }
}
