/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.lansabex.samsung.global;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lansabex.samsung.global.permission.C2D_MESSAGE";
    }
}
