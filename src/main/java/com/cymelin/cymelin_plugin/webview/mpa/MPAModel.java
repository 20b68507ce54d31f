/*
 * Keeps one process-wide map of named values that pages can read, seeded with platform and app
 * version when the class loads. setVariable and the user-data methods change the map, and notify
 * can also broadcast a DATACHANGE intent whose JSON payload HPWebViewController's receiver parses.
 * get reads either a plain key or a single dotted path into a stored JSONObject.
 */
package com.cymelin.cymelin_plugin.webview.mpa;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.taobao.Env;
import com.taobao.LangUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MPAModel {

    public static final String DATACHANGE_MSG = "DATACHANGE";
    /**
     * Built eagerly, so the constructor's seed values are set before any caller can read them.
     */
    private static final MPAModel INSTANCE = new MPAModel();

    private HashMap<String, Object> variables = new HashMap<>();

    public static MPAModel getInstance() {
        return INSTANCE;
    }

    private MPAModel() {
        super();
        setVariable("platform", "Android");
        setVariable("version", Env.I().getVersionName());
    }

    /**
     * Changes the caller's map in place, adding id as a copy of uid and userName as a copy of
     * name, e.g. {"uid":"7","name":"Ann"} gains id "7" and userName "Ann".
     */
    public void setUserData(Map data) {
        String uid = (String) data.get("uid");
        if (uid != null) {
            data.put("id", uid);
        }
        String name = (String) data.get("name");
        if (name != null) {
            data.put("userName", name);
        }
        setVariable("user", new JSONObject(data));
    }

    public void removeUserData() {
        setVariable("user", null);
    }

    public boolean isLogin() {
        Log.i("king", "variables  "+variables.toString());
        // Logged in means that a user value is present; removeUserData deletes it through
        // setVariable's null rule.
        return variables.get("user") != null;
    }

    public void clear() {
        variables.clear();
    }

    public Object setVariable(String key, Object value) {
        // A null value removes the key and returns the value it had before.
        if (value == null) {
            return variables.remove(key);
        }
        // A Gson object is converted into an org.json JSONObject, so that get can read its fields;
        // if conversion fails, the key maps to null, which get and isLogin treat like an absent
        // key.
        if (value instanceof JsonObject) {
            try {
                value = new JSONObject(value.toString());
            } catch (JSONException e) {
                LangUtils.reportError(MPAModel.class, "setVariable", e);
                value = null;
            }
        }
        return variables.put(key, value);
    }

    public void notify(Context context, String key, Object value, boolean save) {
        // Saving comes first, so a receiver that reads the model gets the new value.
        if (save) {
            setVariable(key, value);
        }

        Intent intent = new Intent(DATACHANGE_MSG);
        StringBuilder builder = new StringBuilder();
        // Builds e.g. {"value":"on","key":"switchChange"}; strings are quoted and escaped as JSON.
        builder.append("{\"value\":").append(jsValueEvaluatable(value))
                .append(",\"key\":\"").append(key)
                .append("\"}");
        intent.putExtra("data", builder.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public Object get(String key) {
        // The key is split on literal dots: "user.name" reads the name field of the stored user
        // object, while a key of three or more parts, or two parts over a value that is not a
        // JSONObject, gives the string "null".
        String[] keys = key.split("[.]");
        Object value = variables.get(keys[0]);
        if (keys.length == 1) {
            return value;
        }
        if (keys.length == 2) {
            if (value instanceof JSONObject) {
                return ((JSONObject)value).opt(keys[1]);
            }
        }
        return "null";
    }

    static String jsValueEvaluatable(Object v) {
        if (v == null) return "null";
        // Strings are quoted and escaped as JSON; other values use toString, so a JSONObject gives
        // its JSON text and numbers and booleans appear as bare literals.
        if (v instanceof String) return JSONObject.quote((String) v);
        return v.toString();
    }
}
