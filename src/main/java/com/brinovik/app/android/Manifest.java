/*
 * Declares the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.brinovik.app.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.brinovik.app.android.permission.C2D_MESSAGE";
    }
}
