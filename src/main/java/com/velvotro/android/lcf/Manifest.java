/*
 * Exposes a custom permission name as a compile-time string constant for code to reference.
 */
package com.velvotro.android.lcf;

public final class Manifest {
    public static final class permission {
        public static final String ACCESS_DYNAMIC_REFRESH="com.velvotro.android.lcf.ACCESS_DYNAMIC_REFRESH";
    }
}
