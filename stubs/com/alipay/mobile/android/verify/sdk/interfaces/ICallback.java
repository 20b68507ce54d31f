/* Stand-in for the Alipay verification SDK: the callback that receives the service's answer. */
package com.alipay.mobile.android.verify.sdk.interfaces;

import java.util.Map;

public interface ICallback {
    void onResponse(Map<String, String> response);
}
