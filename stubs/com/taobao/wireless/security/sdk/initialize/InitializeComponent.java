/* Stand-in for the security guard SDK's initializer: there is nothing to verify here, so
   initialize answers 0 (success) for a context and ERROR_NO_CONTEXT without one. It keeps the
   context it was given. */
package com.taobao.wireless.security.sdk.initialize;

import android.content.Context;

public class InitializeComponent {
    public static final int ERROR_NO_CONTEXT = 1;

    private Context context;

    public InitializeComponent() {
    }

    public synchronized int initialize(Context context) {
        if (context == null) {
            return ERROR_NO_CONTEXT;
        }
        this.context = context;
        return 0;
    }

    /** The context of the last successful initialize, or null. */
    public synchronized Context getContext() {
        return context;
    }
}
