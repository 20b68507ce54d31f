/* Stand-in for the mtop SDK's MtopRequest: the api, version and data of one gateway call. */
package mtopsdk.mtop.domain;

import java.util.Map;

public class MtopRequest {

    private String apiName;
    private String version;
    private String data;
    private boolean needEcode;
    private boolean needSession;
    /** Data as parameters; sent as JSON text when no data text was set. */
    public Map<String, String> dataParams;

    public MtopRequest() {
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public String getApiName() {
        return apiName;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setNeedEcode(boolean needEcode) {
        this.needEcode = needEcode;
    }

    public boolean isNeedEcode() {
        return needEcode;
    }

    public void setNeedSession(boolean needSession) {
        this.needSession = needSession;
    }

    public boolean isNeedSession() {
        return needSession;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
