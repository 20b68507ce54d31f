package com.taobao.flutter.mtopplugin.mtop;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 * The request parameters parsed from the channel's map: api, version, method, flags, ttid,
 * timeout, session option, the data (as text and as string parameters) and the extra headers.
 */
public class MtopServerParams {

    public String api;
    public String v;
    public boolean post;
    public String type;
    public boolean ecode;
    public String dataType;
    public int wuaFlag;
    public String ttid;
    /** Timeout in ms. */
    public int timer;
    public String sessionOption;
    public String dataString;

    private final Map<String, String> dataMap = new HashMap<>();
    private Map<String, String> headers;

    /**
     * Adds the entries as string parameters: strings as they are, other values as JSON text; null
     * keys and values are skipped.
     */
    public void addData(Map data) {
        if (data == null) {
            return;
        }
        for (Object o : data.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (e.getKey() != null && e.getValue() != null) {
                Object value = e.getValue();
                dataMap.put(e.getKey().toString(),
                        value instanceof String ? (String) value : JSON.toJSONString(value));
            }
        }
    }

    /**
     * The live map, not a copy, so later addData calls show in it.
     */
    public Map<String, String> getDataMap() {
        return dataMap;
    }

    /** Adds the entries as headers (values as text); null keys and values are skipped. */
    public void addHeader(Map header) {
        if (header == null) {
            return;
        }
        // Created on the first non-null call. A map whose entries are all skipped still leaves
        // headers empty rather than null.
        if (headers == null) {
            headers = new HashMap<>();
        }
        for (Object o : header.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (e.getKey() != null && e.getValue() != null) {
                headers.put(e.getKey().toString(), e.getValue().toString());
            }
        }
    }

    /** The headers added, null when none were. */
    public Map<String, String> getHeaders() {
        return headers;
    }
}
