/*
 * Drives the alipay_pluginMain channel through getBizCode, startVerify and a method the channel
 * does not handle, and checks what the verify service was started with.
 */
package com.cymelin.alipay_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.android.verify.sdk.ServiceFactory;
import com.cymelin.testing.AppTest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The Dart side asks alipay_pluginMain for the biz code and starts a verification. */
public class AlipayPluginTest extends AppTest {

    @Test
    public void startVerifyPassesBizCodeAndAnswersResultStatus() {
        startMain();
        String bizCode = (String) call("alipay_pluginMain", "getBizCode", null).value();
        // The code must be 32 lowercase hex characters; the code itself is the failure message.
        assertTrue(bizCode, bizCode.matches("[0-9a-f]{32}"));

        Map<String, Object> args = new HashMap<>();
        args.put("url", "https://verify.example/cert?id=1");
        args.put("certifyId", "cert-13");
        // The stand-in service never verifies: it answers cancelled (6001).
        assertEquals("6001", call("alipay_pluginMain", "startVerify", args).value());
        // The most recent start is the last entry of the recorded list.
        List<JSONObject> started = ServiceFactory.build().getStartedParams();
        JSONObject params = started.get(started.size() - 1);
        assertEquals("https://verify.example/cert?id=1", params.getString("url"));
        assertEquals("cert-13", params.getString("certifyId"));
        // The biz code getBizCode answered is the one passed to the service.
        assertEquals(bizCode, params.getString("bizCode"));

        // verifyAgain is not a method the channel handles.
        assertTrue(call("alipay_pluginMain", "verifyAgain", args).isNotImplemented());
    }
}
