/*
 * Stand-in for the maker's utility library (com.ssd.utils): string checks.
 */
package com.ssd.utils;

public final class Strings {

    public static boolean isStringEmptyOrNull(String s) {
        return s == null || s.isEmpty();
    }
}
