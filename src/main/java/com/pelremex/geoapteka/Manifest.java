/*
 * Permission name strings, exposed as constants for code that checks or requests them.
 */
package com.pelremex.geoapteka;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.pelremex.geoapteka.permission.C2D_MESSAGE";
        public static final String INTERNET = "android.permission.INTERNET";
    }
}
