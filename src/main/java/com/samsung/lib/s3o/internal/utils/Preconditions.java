/*
 * Static checks that throw NullPointerException, IllegalArgumentException or IllegalStateException
 * with the caller's message.
 */
package com.samsung.lib.s3o.internal.utils;

import android.text.TextUtils;

/**
 * Argument and state checks that throw at once and hand the checked value back to the caller.
 */
public final class Preconditions {

    private Preconditions() {
        // Throwing here means even a reflective call cannot create an instance.
        throw new AssertionError("no instances");
    }

    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        // Returning the argument lets a caller check and assign in one expression.
        return reference;
    }

    /**
     * Rejects both null and the empty string.
     */
    public static String checkNotEmpty(String string, String message) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException(message);
        }
        return string;
    }

    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }
}
