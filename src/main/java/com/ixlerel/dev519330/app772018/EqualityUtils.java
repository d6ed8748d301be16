package com.ixlerel.dev519330.app772018;

final class EqualityUtils {
    private EqualityUtils() {
    }

    /** Null-safe equals: two nulls are equal, a null and a non-null are not. */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
