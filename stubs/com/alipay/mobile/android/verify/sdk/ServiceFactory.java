/* Stand-in for the Alipay verification SDK's factory: every build() gives the same local
   VerifyService, so what it was given can be read back. */
package com.alipay.mobile.android.verify.sdk;

public class ServiceFactory {
    private static final VerifyService SERVICE = new VerifyService();

    public static VerifyService build() {
        return SERVICE;
    }
}
