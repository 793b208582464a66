/*
 * Holds the custom C2D_MESSAGE permission name as a constant.
 */
package com.ixrivel;

public final class Manifest {
    public static final class permission {
        // разрешение на прием сообщений
        public static final String C2D_MESSAGE="com.ixrivel.permission.C2D_MESSAGE";
    }
}
