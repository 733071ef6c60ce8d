package pelbetor.ri.util;

/**
 * Builds hash codes field by field: each call folds one more value into the seed.
 */
public class HashCodeGenerator {
    private static final int PRIME = 37;

    public static int hash(int seed, long value) {
        // Folds the high and low 32 bits together, as Long.hashCode does. hash(17, 1L) is 37 * 17
        // + 1 = 630. Overflow wraps silently.
        return PRIME * seed + (int) (value ^ (value >>> 32));
    }

    public static int hash(int seed, Object value) {
        // Null contributes 0. Calls depend on order, so fold the fields in the same order
        // everywhere.
        return PRIME * seed + (value == null ? 0 : value.hashCode());
    }
}
