/*
 * Holds the app's fully qualified C2D_MESSAGE permission name as a constant.
 */
package com.elrivik.chibird.chibirdkeyboard;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.elrivik.chibird.chibirdkeyboard.permission.C2D_MESSAGE";
    }
}
