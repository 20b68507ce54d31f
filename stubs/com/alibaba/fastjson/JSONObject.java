/* Stand-in for the fastjson library's JSONObject: a Map<String,Object> kept in a LinkedHashMap. */
package com.alibaba.fastjson;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JSONObject extends JSON implements Map<String, Object> {

    private final Map<String, Object> map = new LinkedHashMap<>();

    public JSONObject() {
    }

    /** The value as text: strings as they are, JSON values as JSON text, null when absent. */
    public String getString(String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    /** The value as a JSONArray: lists are copied, strings parsed; other values are an error. */
    public JSONArray getJSONArray(String key) {
        Object value = map.get(key);
        if (value == null || value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof List) {
            return (JSONArray) toJSON(value);
        }
        if (value instanceof String) {
            return parseArray((String) value);
        }
        throw new JSONException("not a JSON array: " + key);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
    public Object get(Object key) {
        return map.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        return map.put(key, value);
    }

    @Override
    public Object remove(Object key) {
        return map.remove(key);
    }

    @Override
    public void putAll(Map<? extends String, ?> m) {
        map.putAll(m);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Set<String> keySet() {
        return map.keySet();
    }

    @Override
    public Collection<Object> values() {
        return map.values();
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return map.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        return o == this || map.equals(o);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }
}
