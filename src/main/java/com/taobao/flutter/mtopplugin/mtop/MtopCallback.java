package com.taobao.flutter.mtopplugin.mtop;

import com.alibaba.fastjson.JSONObject;

/**
 * Receives the outcome of an MtopRequest on the main thread: success with the answer's JSON,
 * failed with the error payload (ret, code, errCode, errMsg).
 */
public interface MtopCallback {

    void success(JSONObject result);

    /**
     * Error payload, not data; callers tell outcomes apart by the method called.
     */
    void failed(JSONObject result);
}
