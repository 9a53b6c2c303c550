/*
 * Exposes the app's custom permission name as a constant for other code.
 */
package com.samsung.galaxylife;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.samsung.galaxylife.permission.C2D_MESSAGE";
    }
}
