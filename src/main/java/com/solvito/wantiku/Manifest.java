/*
 * Holds the app's custom push-message permission name for manifest and code use.
 */
package com.solvito.wantiku;

public final class Manifest {

    public static final class permission {
        /**
         * 自定义极光通信权限
         */
        public static final String JPUSH_MESSAGE = "com.solvito.xinliZX.permission.JPUSH_MESSAGE";
    }
}
