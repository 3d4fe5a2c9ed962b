/*
 * Holds the app's custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.renrerio.skillexchange;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.renrerio.skillexchange.C2D_MESSAGE";
    }
}
