/*
 * Holds the custom cloud-to-device message permission name as a compile-time string constant.
 */
package com.belberen.app;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.belberen.app.permission.C2D_MESSAGE";
    }
}
