/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.calvoria.android.wamo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.calvoria.android.wamo.permission.C2D_MESSAGE";
    }
}
