/*
 * Carries one call's outcome from the worker thread to the main-thread handler: the payload, a
 * success flag, the SDK retCode, the API name and elapsed time. It starts as a failure with an
 * empty JSON object, which setData may replace and addData may extend.
 */
package com.taobao.flutter.mtopplugin.mtop;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

/**
 * Holds the outcome handed to the main-thread handler; "result" is the JSON payload and "callback"
 * is the callback to notify.
 */
public class MtopResult {

    private final MtopCallback callback;
    /**
     * Defaults to false, so a result counts as a failure unless setSuccess(true) is called.
     */
    private boolean success = false;
    private String retCode;
    private JSONObject result = new JSONObject();
    private String dataString = null;
    public String apiName;
    public long requestTime;

    public MtopResult(MtopCallback callback) {
        this.callback = callback;
    }

    public void setDataString(String dataString) {
        this.dataString = dataString;
    }

    public void setData(JSONObject result) {
        // A null argument is ignored, so result is never null.
        if (result != null) {
            this.result = result;
        }
    }

    public void addData(String key, String value) {
        // Null keys or values are skipped silently rather than stored.
        if (key != null && value != null) {
            try {
                result.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void addData(String key, JSONArray value) {
        if (key != null && value != null) {
            try {
                result.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getRetCode() {
        return retCode;
    }

    public void setRetCode(String retCode) {
        this.retCode = retCode;
    }


    public MtopCallback getCallback() {
        return callback;
    }

    public JSONObject getResult() {
        return this.result;
    }

    @Override
    public String toString() {
        if (dataString != null) {
            return dataString;
        } else {
            return result.toString();
        }
    }
}
