/*
 * Holds the app's custom permission names as string constants, nested in a permission class in the
 * same layout as Android's Manifest.permission, so code can refer to them without literal strings.
 */
package com.cymelin.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.cymelin.app.permission.C2D_MESSAGE";
        public static final String MESSAGE = "com.cymelin.app.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.cymelin.app.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG = "com.cymelin.app.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_PROVIDER = "com.cymelin.app.permission.PUSH_PROVIDER";
        public static final String PUSH_WRITE_PROVIDER = "com.cymelin.app.permission.PUSH_WRITE_PROVIDER";
    }
}
