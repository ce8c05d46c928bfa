/*
 * Declares the app's C2D_MESSAGE permission name as a constant.
 */
package com.seldelor.smartlight;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.seldelor.smartlight.permission.C2D_MESSAGE";
    }
}
