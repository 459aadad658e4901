/*
 * Holds the package-specific push message permission name as a constant.
 */
package com.alderio.samloc;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.alderio.samloc.permission.C2D_MESSAGE";
    }
}
