/*
 * Holds custom Android permission names as string constants inside a nested permission class.
 */
package com.evletra.expert;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.evletra.expert.permission.C2D_MESSAGE";
        public static final String WRITE = "com.evletra.WRITE";
    }
}
