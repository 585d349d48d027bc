/*
 * Holds a null-tolerant equality test, used for comparing values such as playlist ids.
 */
package com.om.kaltoum2019;

final class Equality {
    private Equality() {
    }

    /**
     * Null-safe equals: two nulls are equal, a null and a value are not.
     */
    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
