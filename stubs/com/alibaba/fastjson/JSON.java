/*
 * Stand-in for the fastjson library's JSON class: parsing hands on to gson's JsonParser (nested
 * objects become JSONObject, arrays JSONArray, numbers Integer/Long/Double); writing is a small
 * writer of its own over Maps, Collections, arrays, strings, numbers and booleans. Other objects
 * (beans) are turned into a tree through gson (its fields) first.
 */
package com.alibaba.fastjson;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public abstract class JSON {

    private static final Gson GSON = new Gson();

    /** Parses JSON object text; null for null, blank or "null" text, JSONException otherwise. */
    public static JSONObject parseObject(String text) {
        Object value = parse(text);
        if (value == null || value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("not a JSON object: " + text);
    }

    /**
     * Package-private in this stub, unlike fastjson, where JSON.parseArray is public.
     */
    static JSONArray parseArray(String text) {
        Object value = parse(text);
        if (value == null || value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw new JSONException("not a JSON array: " + text);
    }

    private static Object parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return fromTree(JsonParser.parseString(text));
        } catch (JsonParseException e) {
            throw new JSONException("bad JSON text: " + e.getMessage(), e);
        }
    }

    /**
     * Converts to the JSON model: Maps to JSONObject, Collections and arrays to JSONArray (values
     * converted in turn), strings, numbers and booleans as they are, enums to their names, other
     * objects through gson's view of their fields.
     */
    public static Object toJSON(Object value) {
        if (value == null || value instanceof JSON || value instanceof String
                || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(e.getKey()), toJSON(e.getValue()));
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.add(toJSON(item));
            }
            return array;
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            int n = Array.getLength(value);
            for (int i = 0; i < n; i++) {
                array.add(toJSON(Array.get(value, i)));
            }
            return array;
        }
        return fromTree(GSON.toJsonTree(value));
    }

    /** JSON text of any value ("null" for null). */
    public static String toJSONString(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, toJSON(value));
        return out.toString();
    }

    public String toJSONString() {
        return toJSONString(this);
    }

    @Override
    public String toString() {
        return toJSONString();
    }

    private static Object fromTree(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) e).entrySet()) {
                object.put(entry.getKey(), fromTree(entry.getValue()));
            }
            return object;
        }
        if (e.isJsonArray()) {
            JSONArray array = new JSONArray();
            for (JsonElement item : (JsonArray) e) {
                array.add(fromTree(item));
            }
            return array;
        }
        JsonPrimitive p = (JsonPrimitive) e;
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isString()) {
            return p.getAsString();
        }
        return number(p.getAsNumber());
    }

    /**
     * Gson hands over its own lazily parsed Number, so every parsed number goes through the string
     * path: "7" gives Integer 7, "3000000000" gives Long, and "1.5" gives Double. In this stub,
     * decimals and integers too long for a long come out as Double, while fastjson by default
     * gives BigDecimal and BigInteger for them.
     */
    private static Object number(Number n) {
        if (n instanceof Integer || n instanceof Long || n instanceof Double
                || n instanceof Float || n instanceof Short || n instanceof Byte) {
            return n;
        }
        String s = n.toString();
        if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
            try {
                long l = Long.parseLong(s);
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                    return (int) l;
                }
                return l;
            } catch (NumberFormatException ignored) {
                // too long for a long: falls through to a double
            }
        }
        return Double.parseDouble(s);
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String) {
            quote(out, (String) value);
        } else if (value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : value.toString());
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                quote(out, String.valueOf(e.getKey()));
                out.append(':');
                write(out, toJSON(e.getValue()));
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            boolean first = true;
            for (Object item : (Collection<?>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                write(out, toJSON(item));
            }
            out.append(']');
        } else {
            write(out, toJSON(value));
        }
    }

    private static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}
