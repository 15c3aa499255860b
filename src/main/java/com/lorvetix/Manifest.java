/*
 * Holds one custom permission name string, nested in a permission class.
 */
package com.lorvetix;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.lorvetix.permission.JPUSH_MESSAGE";
    }
}
