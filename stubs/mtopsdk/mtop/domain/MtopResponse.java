/*
 * Stand-in for the mtop SDK's MtopResponse: one HTTP answer of the gateway.
 * retCode: the first entry of the JSON body's "ret" array (or a "ret" string), the part before
 * "::" (the rest is retMsg); null when the body has none. A local failure (no HTTP answer) has
 * response code -1, no body and its own retCode, e.g. ANDROID_SYS_NETWORK_ERROR.
 * isApiSuccess: retCode is SUCCESS.
 * isSessionInvalid: retCode is FAIL_SYS_SESSION_EXPIRED, or the HTTP status is 401 or 419.
 */
package mtopsdk.mtop.domain;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

public class MtopResponse {

    public static final String SUCCESS = "SUCCESS";
    public static final String SESSION_EXPIRED = "FAIL_SYS_SESSION_EXPIRED";
    public static final String NETWORK_ERROR = "ANDROID_SYS_NETWORK_ERROR";

    private final String api;
    private final String v;
    private final int responseCode;
    private final byte[] bytedata;
    private String retCode;
    private String retMsg;

    /** An HTTP answer: status and body; retCode and retMsg are read from the body. */
    public MtopResponse(String api, String v, int responseCode, byte[] bytedata) {
        this.api = api;
        this.v = v;
        this.responseCode = responseCode;
        this.bytedata = bytedata;
        parseRet();
    }

    /** A local failure (no HTTP answer). */
    public MtopResponse(String api, String v, String retCode, String retMsg) {
        this.api = api;
        this.v = v;
        this.responseCode = -1;
        this.bytedata = null;
        this.retCode = retCode;
        this.retMsg = retMsg;
    }

    private void parseRet() {
        if (bytedata == null || bytedata.length == 0) {
            return;
        }
        try {
            JsonElement body = JsonParser.parseString(new String(bytedata, StandardCharsets.UTF_8));
            if (!body.isJsonObject()) {
                return;
            }
            JsonElement ret = ((JsonObject) body).get("ret");
            if (ret != null && ret.isJsonArray() && ((JsonArray) ret).size() > 0) {
                ret = ((JsonArray) ret).get(0);
            }
            if (ret != null && ret.isJsonPrimitive()) {
                String text = ret.getAsString();
                int sep = text.indexOf("::");
                retCode = sep < 0 ? text : text.substring(0, sep);
                retMsg = sep < 0 ? null : text.substring(sep + 2);
            }
        } catch (RuntimeException e) {
            // not JSON: no retCode
        }
    }

    public String getApi() {
        return api;
    }

    public String getV() {
        return v;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public byte[] getBytedata() {
        return bytedata;
    }

    public String getRetCode() {
        return retCode;
    }

    public String getRetMsg() {
        return retMsg;
    }

    public boolean isApiSuccess() {
        return SUCCESS.equals(retCode);
    }

    public boolean isSessionInvalid() {
        return SESSION_EXPIRED.equals(retCode) || responseCode == 401 || responseCode == 419;
    }

    @Override
    public String toString() {
        return "MtopResponse[api=" + api + ", v=" + v + ", responseCode=" + responseCode
                + ", retCode=" + retCode + ", retMsg=" + retMsg + ", body="
                + (bytedata == null ? null : new String(bytedata, StandardCharsets.UTF_8)) + "]";
    }
}
