/* Stand-in for the security guard SDK: gives its one initializer. */
package com.taobao.wireless.security.sdk;

import com.taobao.wireless.security.sdk.initialize.InitializeComponent;

public class SecurityGuardManager {
    private static final InitializeComponent INITIALIZER = new InitializeComponent();

    public static InitializeComponent getInitializer() {
        return INITIALIZER;
    }
}
